// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.profile.ResourceType (written from this project's calls).
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ResourceType extends DataObject {
   default String getResourceType() { return _get("resourceType"); }
   default void setResourceType(String v) { _set("resourceType", v); }
}
