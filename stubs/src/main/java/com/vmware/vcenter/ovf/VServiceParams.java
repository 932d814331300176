// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.VServiceParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import java.util.List;

public class VServiceParams extends StructBase {
   public List<VServiceDependency> getDependencies() { return (List<VServiceDependency>) _get("dependencies"); }
   public void setDependencies(List<VServiceDependency> dependencies) { _set("dependencies", dependencies); }
   public String getType() { return (String) _get("type"); }
   public void setType(String type) { _set("type", type); }
}
