// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface VirtualEthernetCard extends VirtualDevice {
   default String getAddressType() { return _get("addressType"); }
   default void setAddressType(String v) { _set("addressType", v); }
   default String getMacAddress() { return _get("macAddress"); }
   default void setMacAddress(String v) { _set("macAddress", v); }
   default Boolean getWakeOnLanEnabled() { return _get("wakeOnLanEnabled"); }
   default void setWakeOnLanEnabled(Boolean v) { _set("wakeOnLanEnabled", v); }
   interface NetworkBackingInfo extends VirtualDevice.DeviceBackingInfo {
      default ManagedObjectReference getNetwork() { return _get("network"); }
      default void setNetwork(ManagedObjectReference v) { _set("network", v); }
   }
   interface DistributedVirtualPortBackingInfo extends VirtualDevice.BackingInfo {
      default PortConnection getPort() { return _get("port"); }
      default void setPort(PortConnection v) { _set("port", v); }
   }
   interface OpaqueNetworkBackingInfo extends VirtualDevice.BackingInfo {
      default String getOpaqueNetworkId() { return _get("opaqueNetworkId"); }
      default void setOpaqueNetworkId(String v) { _set("opaqueNetworkId", v); }
      default String getOpaqueNetworkType() { return _get("opaqueNetworkType"); }
      default void setOpaqueNetworkType(String v) { _set("opaqueNetworkType", v); }
   }
}
