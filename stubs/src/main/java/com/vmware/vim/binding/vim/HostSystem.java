// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.HostSystem (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface HostSystem extends ManagedEntity {
   ManagedObjectReference[] getDatastore();
   void getDatastore(Future<?> future);
   String getName();
   ManagedObjectReference[] getNetwork();
   ManagedObjectReference[] getVm();
}
