// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.StorageDiskGroup (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;

/**
 * Id can be read but not set here, while the real structure has a setter for it.
 */
public class StorageDiskGroup extends StructBase {
   public String getId() { return (String) _get("id"); }
   public String getTargetProfile() { return (String) _get("target_profile"); }
   public void setTargetProfile(String targetProfile) { _set("target_profile", targetProfile); }
   public DiskProvisioningType getTargetProvisioningType() { return (DiskProvisioningType) _get("target_provisioning_type"); }
   public void setTargetProvisioningType(DiskProvisioningType targetProvisioningType) { _set("target_provisioning_type", targetProvisioningType); }
}
