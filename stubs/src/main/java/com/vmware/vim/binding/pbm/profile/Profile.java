// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.profile.Profile (written from this project's calls).
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

public interface Profile extends DataObject {
   default ProfileId getProfileId() { return _get("profileId"); }
   default void setProfileId(ProfileId v) { _set("profileId", v); }
   default String getName() { return _get("name"); }
   default void setName(String v) { _set("name", v); }
}
