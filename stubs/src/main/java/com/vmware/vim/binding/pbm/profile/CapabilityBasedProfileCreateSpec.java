// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec (written from this project's calls).
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

public interface CapabilityBasedProfileCreateSpec extends DataObject {
   default String getName() { return _get("name"); }
   default void setName(String v) { _set("name", v); }
   default String getDescription() { return _get("description"); }
   default void setDescription(String v) { _set("description", v); }
   default ResourceType getResourceType() { return _get("resourceType"); }
   default void setResourceType(ResourceType v) { _set("resourceType", v); }
   default CapabilityConstraints getConstraints() { return _get("constraints"); }
   default void setConstraints(CapabilityConstraints v) { _set("constraints", v); }
}
