// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.KeyAnyValueImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.KeyAnyValue;

public class KeyAnyValueImpl extends DataObjectImpl implements KeyAnyValue { }
