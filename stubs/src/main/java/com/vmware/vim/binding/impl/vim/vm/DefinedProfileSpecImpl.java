// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.DefinedProfileSpecImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;

public class DefinedProfileSpecImpl extends DataObjectImpl implements DefinedProfileSpec { }
