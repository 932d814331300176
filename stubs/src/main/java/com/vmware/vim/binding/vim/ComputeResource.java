// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.ComputeResource (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

/**
 * Offers only some properties; vSphere's ComputeResource also has resourcePool, datastore, network
 * and summary.
 */
public interface ComputeResource extends ManagedEntity {
   ComputeResource.ConfigInfo getConfigurationEx();
   void getConfigurationEx(Future<?> future);
   ManagedObjectReference getEnvironmentBrowser();
   void getEnvironmentBrowser(Future<?> future);
   ManagedObjectReference[] getHost();
   void getHost(Future<?> future);
   String getName();
   interface ConfigInfo extends DataObject {
      default Boolean getSpbmEnabled() { return _get("spbmEnabled"); }
      default void setSpbmEnabled(Boolean v) { _set("spbmEnabled", v); }
   }
}
