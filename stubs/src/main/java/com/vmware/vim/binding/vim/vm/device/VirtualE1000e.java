// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualE1000e (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualE1000e extends VirtualEthernetCard { }
