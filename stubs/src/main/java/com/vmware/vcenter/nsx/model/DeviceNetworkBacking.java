// Stand-in for the vAPI binding structure com.vmware.vcenter.nsx.model.DeviceNetworkBacking (written from this project's calls).
package com.vmware.vcenter.nsx.model;

import com.vmware.vapi.bindings.StructBase;

public class DeviceNetworkBacking extends StructBase {
   public BackingNetworkType getBackingType() { return (BackingNetworkType) _get("backingType"); }
   public void setBackingType(BackingNetworkType backingType) { _set("backingType", backingType); }

   public NetworkBackingInfo getNetworkBackingInfo() { return (NetworkBackingInfo) _get("networkBackingInfo"); }
   public void setNetworkBackingInfo(NetworkBackingInfo networkBackingInfo) { _set("networkBackingInfo", networkBackingInfo); }

   public DistributedVirtualPortBackingInfo getDvPortBackingInfo() { return (DistributedVirtualPortBackingInfo) _get("dvPortBackingInfo"); }
   public void setDvPortBackingInfo(DistributedVirtualPortBackingInfo dvPortBackingInfo) { _set("dvPortBackingInfo", dvPortBackingInfo); }

   public OpaqueNetworkBackingInfo getOpaqueNetworkBackingInfo() { return (OpaqueNetworkBackingInfo) _get("opaqueNetworkBackingInfo"); }
   public void setOpaqueNetworkBackingInfo(OpaqueNetworkBackingInfo opaqueNetworkBackingInfo) { _set("opaqueNetworkBackingInfo", opaqueNetworkBackingInfo); }

   public enum BackingNetworkType { Network, DistributedVirtualPortgroup, OpaqueNetwork }
}
