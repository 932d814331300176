// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.OvfWarning (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import java.util.List;

public class OvfWarning extends StructBase {
   public OvfMessage.Category getCategory() { return (OvfMessage.Category) _get("category"); }
   public void setCategory(OvfMessage.Category category) { _set("category", category); }
   public void setIssues(List<ParseIssue> issues) { _set("issues", issues); }
}
