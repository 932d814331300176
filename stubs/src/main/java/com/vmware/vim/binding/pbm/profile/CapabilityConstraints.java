// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.profile.CapabilityConstraints (written from this project's calls).
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

public interface CapabilityConstraints extends DataObject { }
