// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.device.VirtualEnsoniq1371Impl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualEnsoniq1371;

public class VirtualEnsoniq1371Impl extends DataObjectImpl implements VirtualEnsoniq1371 { }
