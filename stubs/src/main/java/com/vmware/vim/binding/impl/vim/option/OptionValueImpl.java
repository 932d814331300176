// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.option.OptionValueImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.option;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.option.OptionValue;

public class OptionValueImpl extends DataObjectImpl implements OptionValue { }
