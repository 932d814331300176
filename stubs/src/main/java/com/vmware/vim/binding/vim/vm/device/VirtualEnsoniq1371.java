// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualEnsoniq1371 (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualEnsoniq1371 extends VirtualSoundCard { }
