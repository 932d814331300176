// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualE1000 (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualE1000 extends VirtualEthernetCard { }
