// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualSATAController (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualSATAController extends VirtualController { }
