// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.OvfError (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import java.util.List;

/**
 * Name, value and error can be set but not read here, unlike the real structure, which has getters
 * for them.
 */
public class OvfError extends StructBase {
   public OvfMessage.Category getCategory() { return (OvfMessage.Category) _get("category"); }
   public void setCategory(OvfMessage.Category category) { _set("category", category); }
   public void setError(Error error) { _set("error", error); }
   public List<ParseIssue> getIssues() { return (List<ParseIssue>) _get("issues"); }
   public void setIssues(List<ParseIssue> issues) { _set("issues", issues); }
   public LocalizableMessage getMessage() { return (LocalizableMessage) _get("message"); }
   public void setMessage(LocalizableMessage message) { _set("message", message); }
   public void setName(String name) { _set("name", name); }
   public void setValue(String value) { _set("value", value); }
}
