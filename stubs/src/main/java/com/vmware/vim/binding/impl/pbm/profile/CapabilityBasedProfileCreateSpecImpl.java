// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.pbm.profile.CapabilityBasedProfileCreateSpecImpl (written from this project's calls).
package com.vmware.vim.binding.impl.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;

public class CapabilityBasedProfileCreateSpecImpl extends DataObjectImpl implements CapabilityBasedProfileCreateSpec { }
