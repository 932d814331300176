// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.vm.Snapshot (written from this project's calls).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface Snapshot extends ManagedObject {
   ManagedObjectReference exportSnapshot();
   void exportSnapshot(Future<?> future);
   ManagedObjectReference remove(boolean removeChildren, Boolean consolidate);
   void remove(boolean removeChildren, Boolean consolidate, Future<?> future);
}
