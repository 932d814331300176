// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.device.ParaVirtualSCSIControllerImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.ParaVirtualSCSIController;

public class ParaVirtualSCSIControllerImpl extends DataObjectImpl implements ParaVirtualSCSIController { }
