// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.pbm.profile.ProfileIdImpl (written from this project's calls).
package com.vmware.vim.binding.impl.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.profile.ProfileId;

public class ProfileIdImpl extends DataObjectImpl implements ProfileId { }
