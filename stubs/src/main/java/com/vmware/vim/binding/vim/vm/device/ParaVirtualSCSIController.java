// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.ParaVirtualSCSIController (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface ParaVirtualSCSIController extends VirtualSCSIController { }
