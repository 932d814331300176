// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile (written from this project's calls).
package com.vmware.vim.binding.pbm.profile;

public interface CapabilityBasedProfile extends Profile {
   default CapabilityConstraints getConstraints() { return _get("constraints"); }
   default void setConstraints(CapabilityConstraints v) { _set("constraints", v); }
   enum ProfileCategoryEnum { REQUIREMENT }
}
