// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualUSB (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

/**
 * Unlike the binding, whose accessors are abstract, each accessor here is a default over
 * _get/_set, which throw unless overridden.
 */
public interface VirtualUSB extends VirtualDevice {
   default boolean isConnected() { return _bool("connected"); }
   default void setConnected(boolean v) { _set("connected", v); }
   default String[] getFamily() { return _get("family"); }
   default void setFamily(String[] v) { _set("family", v); }
   default String[] getSpeed() { return _get("speed"); }
   default void setSpeed(String[] v) { _set("speed", v); }
   default Integer getVendor() { return _get("vendor"); }
   default void setVendor(Integer v) { _set("vendor", v); }
   default Integer getProduct() { return _get("product"); }
   default void setProduct(Integer v) { _set("product", v); }
   interface USBBackingInfo extends VirtualDevice.DeviceBackingInfo { }
   interface RemoteHostBackingInfo extends VirtualDevice.DeviceBackingInfo {
      default String getHostname() { return _get("hostname"); }
      default void setHostname(String v) { _set("hostname", v); }
   }
   interface RemoteClientBackingInfo extends VirtualDevice.BackingInfo {
      default String getDeviceName() { return _get("deviceName"); }
      default void setDeviceName(String v) { _set("deviceName", v); }
      default String getHostname() { return _get("hostname"); }
      default void setHostname(String v) { _set("hostname", v); }
   }
}
