// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.VirtualMachine (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares the VM calls used here; PowerState omits the library's suspended state.
 */
public interface VirtualMachine extends ManagedEntity {
   void checkCustomizationSpec(CustomizationSpecItem.Spec spec);
   void createSnapshot(String name, String description, boolean memory, boolean quiesce, Future<?> future);
   ManagedObjectReference customize(CustomizationSpecItem.Spec spec);
   ManagedObjectReference exportVm();
   void exportVm(Future<?> future);
   ConfigInfo getConfig();
   void getConfig(Future<?> future);
   ManagedObjectReference getEnvironmentBrowser();
   void getParentVApp(Future<?> future);
   enum PowerState { poweredOff, poweredOn }
}
