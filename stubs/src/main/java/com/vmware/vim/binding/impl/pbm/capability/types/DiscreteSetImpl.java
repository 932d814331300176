// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.pbm.capability.types.DiscreteSetImpl (written from this project's calls).
package com.vmware.vim.binding.impl.pbm.capability.types;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;

public class DiscreteSetImpl extends DataObjectImpl implements DiscreteSet { }
