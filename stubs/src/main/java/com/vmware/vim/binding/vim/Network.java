// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.Network (written from this project's calls).
package com.vmware.vim.binding.vim;

public interface Network extends ManagedEntity {
   String getName();
}
