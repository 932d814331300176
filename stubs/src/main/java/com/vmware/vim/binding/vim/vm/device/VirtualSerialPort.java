// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualSerialPort (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

/**
 * Unlike the binding, whose accessors are abstract, each accessor here is a default over
 * _get/_set, which throw unless the implementing class overrides them.
 */
public interface VirtualSerialPort extends VirtualDevice {
   default boolean isYieldOnPoll() { return _bool("yieldOnPoll"); }
   default void setYieldOnPoll(boolean v) { _set("yieldOnPoll", v); }
   interface DeviceBackingInfo extends VirtualDevice.DeviceBackingInfo { }
   interface FileBackingInfo extends VirtualDevice.FileBackingInfo { }
   interface PipeBackingInfo extends VirtualDevice.BackingInfo {
      default String getPipeName() { return _get("pipeName"); }
      default void setPipeName(String v) { _set("pipeName", v); }
      default String getEndpoint() { return _get("endpoint"); }
      default void setEndpoint(String v) { _set("endpoint", v); }
      default Boolean getNoRxLoss() { return _get("noRxLoss"); }
      default void setNoRxLoss(Boolean v) { _set("noRxLoss", v); }
   }
   interface ThinPrintBackingInfo extends VirtualDevice.BackingInfo { }
   interface URIBackingInfo extends VirtualDevice.BackingInfo {
      default String getServiceURI() { return _get("serviceURI"); }
      default void setServiceURI(String v) { _set("serviceURI", v); }
      default String getDirection() { return _get("direction"); }
      default void setDirection(String v) { _set("direction", v); }
      default String getProxyURI() { return _get("proxyURI"); }
      default void setProxyURI(String v) { _set("proxyURI", v); }
   }
}
