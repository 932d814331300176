// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualSCSIController (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualSCSIController extends VirtualController {
   default VirtualSCSIController.Sharing getSharedBus() { return _get("sharedBus"); }
   default void setSharedBus(VirtualSCSIController.Sharing v) { _set("sharedBus", v); }
   enum Sharing { noSharing }
}
