// Stand-in for the vAPI std structure com.vmware.vapi.std.LocalizableMessage (written from this project's calls).
package com.vmware.vapi.std;

import java.util.List;

import com.vmware.vapi.bindings.StructBase;

public class LocalizableMessage extends StructBase {
   public LocalizableMessage() {
   }

   public LocalizableMessage(String id, String defaultMessage, List<String> args) {
      setId(id);
      setDefaultMessage(defaultMessage);
      setArgs(args);
   }

   public String getId() { return (String) _get("id"); }
   public void setId(String id) { _set("id", id); }

   public String getDefaultMessage() { return (String) _get("defaultMessage"); }
   public void setDefaultMessage(String defaultMessage) { _set("defaultMessage", defaultMessage); }

   @SuppressWarnings("unchecked")
   public List<String> getArgs() { return (List<String>) _get("args"); }
   public void setArgs(List<String> args) { _set("args", args); }
}
