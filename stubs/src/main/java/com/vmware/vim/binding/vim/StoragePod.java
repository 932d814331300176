// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.StoragePod (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.vmomi.core.Future;

public interface StoragePod extends Folder {
   void getChildEntity(Future<?> future);
}
