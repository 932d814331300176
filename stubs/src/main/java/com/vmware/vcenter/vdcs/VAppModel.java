// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VAppModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;

public class VAppModel extends StructBase {
   public String getDescription() { return (String) _get("description"); }
   public void setDescription(String description) { _set("description", description); }
   public String getId() { return (String) _get("id"); }
   public void setId(String id) { _set("id", id); }
   public String getName() { return (String) _get("name"); }
   public void setName(String name) { _set("name", name); }
   /**
    * This stub has no getResourcePoolId, while a generated binding has one per field.
    */
   public void setResourcePoolId(String resourcePoolId) { _set("resource_pool_id", resourcePoolId); }
}
