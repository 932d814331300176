// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.Datacenter (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Datacenter extends ManagedEntity {
   ManagedObjectReference[] getDatastore();
   String getName();
   ManagedObjectReference getVmFolder();
   ManagedObjectReference rename(String newName);
}
