// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.storageDrs.StoragePlacementSpecImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.storageDrs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec;

public class StoragePlacementSpecImpl extends DataObjectImpl implements StoragePlacementSpec { }
