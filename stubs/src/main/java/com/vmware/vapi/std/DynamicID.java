// Stand-in for the vAPI std structure com.vmware.vapi.std.DynamicID (written from this project's calls).
package com.vmware.vapi.std;

import com.vmware.vapi.bindings.StructBase;

public class DynamicID extends StructBase {
   public String getType() { return (String) _get("type"); }
   public void setType(String type) { _set("type", type); }

   public String getId() { return (String) _get("id"); }
   public void setId(String id) { _set("id", id); }
}
