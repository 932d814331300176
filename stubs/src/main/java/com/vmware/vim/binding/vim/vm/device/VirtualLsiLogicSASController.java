// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicSASController (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualLsiLogicSASController extends VirtualSCSIController { }
