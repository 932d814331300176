// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualFloppy (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualFloppy extends VirtualDevice {
   interface ImageBackingInfo extends VirtualDevice.FileBackingInfo { }
   interface DeviceBackingInfo extends VirtualDevice.DeviceBackingInfo { }
   interface RemoteDeviceBackingInfo extends VirtualDevice.BackingInfo {
      default String getDeviceName() { return _get("deviceName"); }
      default void setDeviceName(String v) { _set("deviceName", v); }
      default Boolean getUseAutoDetect() { return _get("useAutoDetect"); }
      default void setUseAutoDetect(Boolean v) { _set("useAutoDetect", v); }
   }
}
