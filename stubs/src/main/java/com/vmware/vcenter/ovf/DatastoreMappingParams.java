// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.DatastoreMappingParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import java.util.List;

public class DatastoreMappingParams extends StructBase {
   public List<DatastoreTarget> getAvailableDatastores() { return (List<DatastoreTarget>) _get("available_datastores"); }
   public void setAvailableDatastores(List<DatastoreTarget> availableDatastores) { _set("available_datastores", availableDatastores); }
   public List<DiskProvisioningType> getAvailableDiskProvisioningTypes() { return (List<DiskProvisioningType>) _get("available_disk_provisioning_types"); }
   public void setAvailableDiskProvisioningTypes(List<DiskProvisioningType> availableDiskProvisioningTypes) { _set("available_disk_provisioning_types", availableDiskProvisioningTypes); }
   public List<StorageProfileTarget> getAvailableStorageProfiles() { return (List<StorageProfileTarget>) _get("available_storage_profiles"); }
   public void setAvailableStorageProfiles(List<StorageProfileTarget> availableStorageProfiles) { _set("available_storage_profiles", availableStorageProfiles); }
   public List<DatastoreDiskGroup> getDiskGroups() { return (List<DatastoreDiskGroup>) _get("disk_groups"); }
   public void setDiskGroups(List<DatastoreDiskGroup> diskGroups) { _set("disk_groups", diskGroups); }
   /**
    * There is no getStorageProfilesEnabled here, unlike the vAPI binding, which has a getter for
    * this field.
    */
   public void setStorageProfilesEnabled(Boolean storageProfilesEnabled) { _set("storage_profiles_enabled", storageProfilesEnabled); }
   public String getTargetDatastore() { return (String) _get("target_datastore"); }
   public void setTargetDatastore(String targetDatastore) { _set("target_datastore", targetDatastore); }
   public String getTargetProfile() { return (String) _get("target_profile"); }
   public void setTargetProfile(String targetProfile) { _set("target_profile", targetProfile); }
   public DiskProvisioningType getTargetProvisioningType() { return (DiskProvisioningType) _get("target_provisioning_type"); }
   public void setTargetProvisioningType(DiskProvisioningType targetProvisioningType) { _set("target_provisioning_type", targetProvisioningType); }
   public String getType() { return (String) _get("type"); }
   public void setType(String type) { _set("type", type); }
}
