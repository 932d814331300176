// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.VirtualHardwareOption (written from this project's calls).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vmodl.DataObject;

public interface VirtualHardwareOption extends DataObject {
   default IntOption getNumIDEControllers() { return _get("numIDEControllers"); }
   default void setNumIDEControllers(IntOption v) { _set("numIDEControllers", v); }
   default IntOption getNumNVDIMMControllers() { return _get("numNVDIMMControllers"); }
   default void setNumNVDIMMControllers(IntOption v) { _set("numNVDIMMControllers", v); }
   default VirtualDeviceOption[] getVirtualDeviceOption() { return _get("virtualDeviceOption"); }
   default void setVirtualDeviceOption(VirtualDeviceOption[] v) { _set("virtualDeviceOption", v); }
}
