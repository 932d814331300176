// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.device.VirtualNVDIMMImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualNVDIMM;

public class VirtualNVDIMMImpl extends DataObjectImpl implements VirtualNVDIMM {
   public static class BackingInfoImpl extends DataObjectImpl implements VirtualNVDIMM.BackingInfo { }
}
