// Stand-in for the vAPI binding structure com.vmware.vcenter.nsx.model.OpaqueNetworkBackingInfo (written from this project's calls).
package com.vmware.vcenter.nsx.model;

import com.vmware.vapi.bindings.StructBase;

public class OpaqueNetworkBackingInfo extends StructBase {
   public String getOpaqueNetworkId() { return (String) _get("opaqueNetworkId"); }
   public void setOpaqueNetworkId(String opaqueNetworkId) { _set("opaqueNetworkId", opaqueNetworkId); }

   public String getOpaqueNetworkType() { return (String) _get("opaqueNetworkType"); }
   public void setOpaqueNetworkType(String opaqueNetworkType) { _set("opaqueNetworkType", opaqueNetworkType); }
}
