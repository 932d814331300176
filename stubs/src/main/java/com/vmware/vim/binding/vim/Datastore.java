// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.Datastore (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface Datastore extends ManagedEntity {
   Datastore.HostMount[] getHost();
   void getHost(Future<?> future);
   Datastore.Info getInfo();
   String getName();
   void getName(Future<?> future);
   Datastore.Summary getSummary();
   void getSummary(Future<?> future);
   /**
    * Only url is exposed here, while the vSphere Datastore.Info also carries name, freeSpace and
    * further fields.
    */
   interface Info extends DataObject {
      default String getUrl() { return _get("url"); }
      default void setUrl(String v) { _set("url", v); }
   }
   interface HostMount extends DataObject {
      default ManagedObjectReference getKey() { return _get("key"); }
      default void setKey(ManagedObjectReference v) { _set("key", v); }
      default MountInfo getMountInfo() { return _get("mountInfo"); }
      default void setMountInfo(MountInfo v) { _set("mountInfo", v); }
   }
   interface Summary extends DataObject {
      default ManagedObjectReference getDatastore() { return _get("datastore"); }
      default void setDatastore(ManagedObjectReference v) { _set("datastore", v); }
      default String getName() { return _get("name"); }
      default void setName(String v) { _set("name", v); }
      default String getUrl() { return _get("url"); }
      default void setUrl(String v) { _set("url", v); }
      default String getType() { return _get("type"); }
      default void setType(String v) { _set("type", v); }
      default Boolean isAccessible() { return _get("accessible"); }
      default void setAccessible(Boolean v) { _set("accessible", v); }
      default String getMaintenanceMode() { return _get("maintenanceMode"); }
      default void setMaintenanceMode(String v) { _set("maintenanceMode", v); }
      /**
       * Only normal is defined here; the vSphere API also has enteringMaintenance and
       * inMaintenance.
       */
      enum MaintenanceModeState { normal }
   }
}
