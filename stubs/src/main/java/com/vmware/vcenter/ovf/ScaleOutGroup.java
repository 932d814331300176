// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.ScaleOutGroup (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;

public class ScaleOutGroup extends StructBase {
   public void setDescription(String description) { _set("description", description); }
   public String getId() { return (String) _get("id"); }
   public void setId(String id) { _set("id", id); }
   public Long getInstanceCount() { return (Long) _get("instance_count"); }
   public void setInstanceCount(Long instanceCount) { _set("instance_count", instanceCount); }
   public void setMaximumInstanceCount(Long maximumInstanceCount) { _set("maximum_instance_count", maximumInstanceCount); }
   public void setMinimumInstanceCount(Long minimumInstanceCount) { _set("minimum_instance_count", minimumInstanceCount); }
}
