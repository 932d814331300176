// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.pbm.capability.PropertyInstanceImpl (written from this project's calls).
package com.vmware.vim.binding.impl.pbm.capability;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;

public class PropertyInstanceImpl extends DataObjectImpl implements PropertyInstance { }
