// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.StorageResourceManager (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares no apply or configure calls, though the vSphere StorageResourceManager also offers
 * applyStorageDrsRecommendation and configureStorageDrsForPod.
 */
public interface StorageResourceManager extends ManagedObject {
   void cancelRecommendation(String[] key, Future<?> future);
   StoragePlacementResult recommendDatastores(StoragePlacementSpec storageSpec);
   void recommendDatastores(StoragePlacementSpec storageSpec, Future<?> future);
   interface PodStorageDrsEntry extends DataObject {
      default StorageResourceManager.StorageDrsConfig getStorageDrsConfig() { return _get("storageDrsConfig"); }
      default void setStorageDrsConfig(StorageResourceManager.StorageDrsConfig v) { _set("storageDrsConfig", v); }
   }
   interface StorageDrsConfig extends DataObject {
      default StorageResourceManager.PodConfig getPodConfig() { return _get("podConfig"); }
      default void setPodConfig(StorageResourceManager.PodConfig v) { _set("podConfig", v); }
   }
   interface PodConfig extends DataObject {
      default boolean isEnabled() { return _bool("enabled"); }
      default void setEnabled(boolean v) { _set("enabled", v); }
   }
}
