// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.Folder (written from this project's calls).
package com.vmware.vim.binding.vim;

public interface Folder extends ManagedEntity {
   String getName();
}
