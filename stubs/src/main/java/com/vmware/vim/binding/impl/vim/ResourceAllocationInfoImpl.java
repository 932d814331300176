// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.ResourceAllocationInfoImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.ResourceAllocationInfo;

public class ResourceAllocationInfoImpl extends DataObjectImpl implements ResourceAllocationInfo { }
