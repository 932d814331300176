// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.VirtualHardwareImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.VirtualHardware;

public class VirtualHardwareImpl extends DataObjectImpl implements VirtualHardware { }
