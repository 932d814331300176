// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.ResourceConfigSpecImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.ResourceConfigSpec;

public class ResourceConfigSpecImpl extends DataObjectImpl implements ResourceConfigSpec { }
