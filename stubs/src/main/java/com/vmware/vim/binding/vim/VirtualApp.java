// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.VirtualApp (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vApp.VAppConfigInfo;
import com.vmware.vim.binding.vim.vApp.VAppConfigSpec;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares vApp calls with Future callbacks; VAppState lacks the library's starting and stopping
 * states.
 */
public interface VirtualApp extends ResourcePool {
   void getName(Future<?> future);
   ManagedObjectReference exportVApp();
   void exportVApp(Future<?> future);
   void getParentVApp(Future<?> future);
   VirtualApp.Summary getSummary();
   void getSummary(Future<?> future);
   VAppConfigInfo getVAppConfig();
   void getVAppConfig(Future<?> future);
   void updateVAppConfig(VAppConfigSpec spec, Future<?> future);
   interface Summary extends DataObject {
      default VirtualApp.VAppState getVAppState() { return _get("vAppState"); }
      default void setVAppState(VirtualApp.VAppState v) { _set("vAppState", v); }
   }
   enum VAppState { started, stopped }
}
