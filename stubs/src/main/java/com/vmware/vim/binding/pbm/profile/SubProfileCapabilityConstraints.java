// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints (written from this project's calls).
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.vmodl.DataObject;

public interface SubProfileCapabilityConstraints extends CapabilityConstraints {
   default SubProfileCapabilityConstraints.SubProfile[] getSubProfiles() { return _get("subProfiles"); }
   default void setSubProfiles(SubProfileCapabilityConstraints.SubProfile[] v) { _set("subProfiles", v); }
   interface SubProfile extends DataObject {
      default String getName() { return _get("name"); }
      default void setName(String v) { _set("name", v); }
      default CapabilityInstance[] getCapability() { return _get("capability"); }
      default void setCapability(CapabilityInstance[] v) { _set("capability", v); }
   }
}
