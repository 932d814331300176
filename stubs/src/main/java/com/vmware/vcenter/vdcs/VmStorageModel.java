// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VmStorageModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;
import java.util.Map;

/**
 * Storage structure whose accessors keep datastore, profile, controllers and disks under keys
 * through StructBase.
 */
public class VmStorageModel extends StructBase {
   public String getDatastoreId() { return (String) _get("datastore_id"); }
   public void setDatastoreId(String datastoreId) { _set("datastore_id", datastoreId); }
   public Map<String, DiskControllerModel> getDiskControllers() { return (Map<String, DiskControllerModel>) _get("disk_controllers"); }
   public void setDiskControllers(Map<String, DiskControllerModel> diskControllers) { _set("disk_controllers", diskControllers); }
   public Map<String, DiskModel> getDisks() { return (Map<String, DiskModel>) _get("disks"); }
   public void setDisks(Map<String, DiskModel> disks) { _set("disks", disks); }
   public void setId(String id) { _set("id", id); }
   public String getStorageProfileId() { return (String) _get("storage_profile_id"); }
   public void setStorageProfileId(String storageProfileId) { _set("storage_profile_id", storageProfileId); }
}
