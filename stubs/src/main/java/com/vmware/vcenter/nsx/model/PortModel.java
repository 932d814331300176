// Stand-in for the vAPI binding structure com.vmware.vcenter.nsx.model.PortModel (written from this project's calls).
package com.vmware.vcenter.nsx.model;

import com.vmware.vapi.bindings.StructBase;

public class PortModel extends StructBase {
   public String getNetworkId() { return (String) _get("networkId"); }
   public void setNetworkId(String networkId) { _set("networkId", networkId); }
}
