// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.DiskModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.std.DynamicID;

/**
 * Keeps a virtual disk's capacity, datastore, ids, label, storage profile and persistence mode
 * under snake_case keys; label also has a getter. PersistenceMode names six modes plus _UNKNOWN,
 * and valueOf resolves names through _lookup.
 */
public class DiskModel extends StructBase {
   public Long getCapacity() { return (Long) _get("capacity"); }
   public void setCapacity(Long capacity) { _set("capacity", capacity); }
   public String getDatastoreId() { return (String) _get("datastore_id"); }
   public void setDatastoreId(String datastoreId) { _set("datastore_id", datastoreId); }
   public String getDeviceId() { return (String) _get("device_id"); }
   public void setDeviceId(String deviceId) { _set("device_id", deviceId); }
   public DynamicID getDiskId() { return (DynamicID) _get("disk_id"); }
   public void setDiskId(DynamicID diskId) { _set("disk_id", diskId); }
   public String getLabel() { return (String) _get("label"); }
   public void setLabel(String label) { _set("label", label); }
   public DiskModel.PersistenceMode getPersistenceMode() { return (DiskModel.PersistenceMode) _get("persistence_mode"); }
   public void setPersistenceMode(DiskModel.PersistenceMode persistenceMode) { _set("persistence_mode", persistenceMode); }
   public String getStorageProfile() { return (String) _get("storage_profile"); }
   public void setStorageProfile(String storageProfile) { _set("storage_profile", storageProfile); }
   public static final class PersistenceMode extends ApiEnumeration<PersistenceMode> {
      public enum Values { APPEND, INDEPENDENT_NONPERSISTENT, INDEPENDENT_PERSISTENT, NONPERSISTENT, PERSISTENT, UNDOABLE, _UNKNOWN }
      public static final PersistenceMode APPEND = new PersistenceMode("APPEND");
      public static final PersistenceMode INDEPENDENT_NONPERSISTENT = new PersistenceMode("INDEPENDENT_NONPERSISTENT");
      public static final PersistenceMode INDEPENDENT_PERSISTENT = new PersistenceMode("INDEPENDENT_PERSISTENT");
      public static final PersistenceMode NONPERSISTENT = new PersistenceMode("NONPERSISTENT");
      public static final PersistenceMode PERSISTENT = new PersistenceMode("PERSISTENT");
      public static final PersistenceMode UNDOABLE = new PersistenceMode("UNDOABLE");
      private PersistenceMode(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static PersistenceMode valueOf(String name) { return _lookup(PersistenceMode.class, name); }
   }
}
