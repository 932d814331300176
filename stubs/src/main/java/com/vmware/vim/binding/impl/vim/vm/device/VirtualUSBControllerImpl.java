// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.device.VirtualUSBControllerImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualUSBController;

public class VirtualUSBControllerImpl extends DataObjectImpl implements VirtualUSBController {
   public static class PciBusSlotInfoImpl extends DataObjectImpl implements VirtualUSBController.PciBusSlotInfo { }
}
