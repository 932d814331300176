// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.external.ContentLibraryItem (written from this project's calls).
package com.vmware.vim.binding.vim.external;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ContentLibraryItem extends ManagedObject { }
