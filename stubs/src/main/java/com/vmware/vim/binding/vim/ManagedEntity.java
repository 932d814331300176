// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.ManagedEntity (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ManagedEntity extends ManagedObject { }
