// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualControllerOption (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vmodl.TypeName;

public interface VirtualControllerOption extends VirtualDeviceOption {
   default IntOption getDevices() { return _get("devices"); }
   default void setDevices(IntOption v) { _set("devices", v); }
   default TypeName[] getSupportedDevice() { return _get("supportedDevice"); }
   default void setSupportedDevice(TypeName[] v) { _set("supportedDevice", v); }
}
