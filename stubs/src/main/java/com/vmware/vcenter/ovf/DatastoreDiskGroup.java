// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.DatastoreDiskGroup (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;

public class DatastoreDiskGroup extends StructBase {
   /**
    * There is no getDescription here, though the vAPI binding has one.
    */
   public void setDescription(String description) { _set("description", description); }
   public String getId() { return (String) _get("id"); }
   public void setId(String id) { _set("id", id); }
   public String getName() { return (String) _get("name"); }
   public void setName(String name) { _set("name", name); }
   public String getTargetDatastore() { return (String) _get("target_datastore"); }
   public void setTargetDatastore(String targetDatastore) { _set("target_datastore", targetDatastore); }
   public String getTargetProfile() { return (String) _get("target_profile"); }
   public void setTargetProfile(String targetProfile) { _set("target_profile", targetProfile); }
   public DiskProvisioningType getTargetProvisioningType() { return (DiskProvisioningType) _get("target_provisioning_type"); }
   public void setTargetProvisioningType(DiskProvisioningType targetProvisioningType) { _set("target_provisioning_type", targetProvisioningType); }
}
