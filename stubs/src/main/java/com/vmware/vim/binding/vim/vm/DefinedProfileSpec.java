// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.DefinedProfileSpec (written from this project's calls).
package com.vmware.vim.binding.vim.vm;

public interface DefinedProfileSpec extends ProfileSpec {
   default String getProfileId() { return _get("profileId"); }
   default void setProfileId(String v) { _set("profileId", v); }
}
