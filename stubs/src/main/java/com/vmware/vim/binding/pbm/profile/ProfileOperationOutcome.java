// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.profile.ProfileOperationOutcome (written from this project's calls).
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ProfileOperationOutcome extends DataObject {
   default ProfileId getProfileId() { return _get("profileId"); }
   default void setProfileId(ProfileId v) { _set("profileId", v); }
   default Exception getFault() { return _get("fault"); }
   default void setFault(Exception v) { _set("fault", v); }
}
