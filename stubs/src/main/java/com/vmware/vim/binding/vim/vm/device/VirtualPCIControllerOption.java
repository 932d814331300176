// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualPCIControllerOption (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.option.IntOption;

public interface VirtualPCIControllerOption extends VirtualControllerOption {
   default IntOption getNumSCSIControllers() { return _get("numSCSIControllers"); }
   default void setNumSCSIControllers(IntOption v) { _set("numSCSIControllers", v); }
   default IntOption getNumSATAControllers() { return _get("numSATAControllers"); }
   default void setNumSATAControllers(IntOption v) { _set("numSATAControllers", v); }
   default IntOption getNumNVMEControllers() { return _get("numNVMEControllers"); }
   default void setNumNVMEControllers(IntOption v) { _set("numNVMEControllers", v); }
}
