// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualSATAControllerOption (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualSATAControllerOption extends VirtualControllerOption { }
