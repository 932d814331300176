// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualController (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualController extends VirtualDevice {
   default int getBusNumber() { return _int("busNumber"); }
   default void setBusNumber(int v) { _set("busNumber", v); }
   default int[] getDevice() { return _get("device"); }
   default void setDevice(int[] v) { _set("device", v); }
}
