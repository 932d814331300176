// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualCdrom (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

/**
 * CD-ROM backing variants whose accessors throw through DataObject unless overridden; isExclusive
 * would read an unset value as false.
 */
public interface VirtualCdrom extends VirtualDevice {
   interface AtapiBackingInfo extends VirtualDevice.DeviceBackingInfo { }
   interface IsoBackingInfo extends VirtualDevice.FileBackingInfo { }
   interface PassthroughBackingInfo extends VirtualDevice.DeviceBackingInfo {
      default boolean isExclusive() { return _bool("exclusive"); }
      default void setExclusive(boolean v) { _set("exclusive", v); }
   }
   interface RemoteAtapiBackingInfo extends VirtualDevice.BackingInfo {
      default String getDeviceName() { return _get("deviceName"); }
      default void setDeviceName(String v) { _set("deviceName", v); }
      default Boolean getUseAutoDetect() { return _get("useAutoDetect"); }
      default void setUseAutoDetect(Boolean v) { _set("useAutoDetect", v); }
   }
   interface RemotePassthroughBackingInfo extends VirtualDevice.BackingInfo {
      default String getDeviceName() { return _get("deviceName"); }
      default void setDeviceName(String v) { _set("deviceName", v); }
      default Boolean getUseAutoDetect() { return _get("useAutoDetect"); }
      default void setUseAutoDetect(Boolean v) { _set("useAutoDetect", v); }
      default boolean isExclusive() { return _bool("exclusive"); }
      default void setExclusive(boolean v) { _set("exclusive", v); }
   }
}
