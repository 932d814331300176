// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualSIOController (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualSIOController extends VirtualController { }
