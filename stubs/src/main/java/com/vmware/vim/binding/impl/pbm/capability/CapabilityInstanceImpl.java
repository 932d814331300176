// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.pbm.capability.CapabilityInstanceImpl (written from this project's calls).
package com.vmware.vim.binding.impl.pbm.capability;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;

public class CapabilityInstanceImpl extends DataObjectImpl implements CapabilityInstance { }
