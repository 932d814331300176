// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.ResourcePool (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ResourcePool extends ManagedEntity {
   String getName();
   ManagedObjectReference getOwner();
   void getOwner(Future<?> future);
   ManagedObjectReference getParent();
   void getParent(Future<?> future);
   void getResourcePool(Future<?> future);
   void getVm(Future<?> future);
   void importVApp(ImportSpec spec, ManagedObjectReference folder, ManagedObjectReference host, Future<?> future);
}
