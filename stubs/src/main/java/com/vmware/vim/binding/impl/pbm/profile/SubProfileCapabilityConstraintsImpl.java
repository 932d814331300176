// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.pbm.profile.SubProfileCapabilityConstraintsImpl (written from this project's calls).
package com.vmware.vim.binding.impl.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;

public class SubProfileCapabilityConstraintsImpl extends DataObjectImpl implements SubProfileCapabilityConstraints {
   public static class SubProfileImpl extends DataObjectImpl implements SubProfileCapabilityConstraints.SubProfile { }
}
