// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.cluster.PlacementSpecImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.cluster;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.cluster.PlacementSpec;

public class PlacementSpecImpl extends DataObjectImpl implements PlacementSpec { }
