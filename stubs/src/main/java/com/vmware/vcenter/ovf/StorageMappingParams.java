// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.StorageMappingParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import java.util.List;

/**
 * Disk groups, available profiles, available provisioning types and type can be read but not set
 * here, while the real structure has setters for them.
 */
public class StorageMappingParams extends StructBase {
   public List<DiskProvisioningType> getAvailableDiskProvisioningTypes() { return (List<DiskProvisioningType>) _get("available_disk_provisioning_types"); }
   public List<StorageProfileTarget> getAvailableStorageProfiles() { return (List<StorageProfileTarget>) _get("available_storage_profiles"); }
   public List<StorageDiskGroup> getDiskGroups() { return (List<StorageDiskGroup>) _get("disk_groups"); }
   public String getTargetProfile() { return (String) _get("target_profile"); }
   public void setTargetProfile(String targetProfile) { _set("target_profile", targetProfile); }
   public DiskProvisioningType getTargetProvisioningType() { return (DiskProvisioningType) _get("target_provisioning_type"); }
   public void setTargetProvisioningType(DiskProvisioningType targetProvisioningType) { _set("target_provisioning_type", targetProvisioningType); }
   public String getType() { return (String) _get("type"); }
}
