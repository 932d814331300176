// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.device.VirtualE1000eImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualE1000e;

public class VirtualE1000eImpl extends DataObjectImpl implements VirtualE1000e { }
