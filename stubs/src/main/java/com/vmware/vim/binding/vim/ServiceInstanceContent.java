// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.ServiceInstanceContent (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Holds only four service-content references; the real vSphere type also carries about,
 * propertyCollector, sessionManager and more.
 */
public interface ServiceInstanceContent extends DataObject {
   default ManagedObjectReference getRootFolder() { return _get("rootFolder"); }
   default void setRootFolder(ManagedObjectReference v) { _set("rootFolder", v); }
   default ManagedObjectReference getOvfManager() { return _get("ovfManager"); }
   default void setOvfManager(ManagedObjectReference v) { _set("ovfManager", v); }
   default ManagedObjectReference getStorageResourceManager() { return _get("storageResourceManager"); }
   default void setStorageResourceManager(ManagedObjectReference v) { _set("storageResourceManager", v); }
   default ManagedObjectReference getEventManager() { return _get("eventManager"); }
   default void setEventManager(ManagedObjectReference v) { _set("eventManager", v); }
}
