// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.SourceNetwork (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;

public class SourceNetwork extends StructBase {
   public void setDescription(String description) { _set("description", description); }
   public String getName() { return (String) _get("name"); }
   public void setName(String name) { _set("name", name); }
   public String getTarget() { return (String) _get("target"); }
   public void setTarget(String target) { _set("target", target); }
}
