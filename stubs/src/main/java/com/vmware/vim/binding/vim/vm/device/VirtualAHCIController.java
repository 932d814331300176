// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualAHCIController (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualAHCIController extends VirtualSATAController { }
