// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.cluster.Action (written from this project's calls).
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DataObject;

public interface Action extends DataObject { }
