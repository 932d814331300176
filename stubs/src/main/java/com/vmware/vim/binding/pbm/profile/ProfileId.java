// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.profile.ProfileId (written from this project's calls).
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ProfileId extends DataObject {
   default String getUniqueId() { return _get("uniqueId"); }
   default void setUniqueId(String v) { _set("uniqueId", v); }
}
