// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VmNetworkingModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;
import java.util.Map;

public class VmNetworkingModel extends StructBase {
   public void setId(String id) { _set("id", id); }
   public Map<String, NicModel> getNics() { return (Map<String, NicModel>) _get("nics"); }
   public void setNics(Map<String, NicModel> nics) { _set("nics", nics); }
}
