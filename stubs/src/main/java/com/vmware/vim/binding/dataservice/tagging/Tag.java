// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.dataservice.tagging.Tag (written from this project's calls).
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Tag extends ManagedObject {
   TagInfo getInfo();
}
