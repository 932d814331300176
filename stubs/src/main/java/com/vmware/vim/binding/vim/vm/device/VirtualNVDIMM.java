// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualNVDIMM (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualNVDIMM extends VirtualDevice {
   default Long getCapacityInMB() { return _get("capacityInMB"); }
   default void setCapacityInMB(Long v) { _set("capacityInMB", v); }
   interface BackingInfo extends VirtualDevice.FileBackingInfo {
      default VirtualNVDIMM.BackingInfo getParent() { return _get("parent"); }
      default void setParent(VirtualNVDIMM.BackingInfo v) { _set("parent", v); }
   }
}
