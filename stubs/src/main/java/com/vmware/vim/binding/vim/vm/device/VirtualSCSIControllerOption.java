// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualSCSIControllerOption (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualSCSIControllerOption extends VirtualControllerOption {
   default int getScsiCtlrUnitNumber() { return _int("scsiCtlrUnitNumber"); }
   default void setScsiCtlrUnitNumber(int v) { _set("scsiCtlrUnitNumber", v); }
}
