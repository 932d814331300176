// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.dataservice.tagging.Category (written from this project's calls).
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface Category extends ManagedObject {
   void createTag(TagInfo tagInfo, Future<?> future);
   void delete();
   CategoryInfo getInfo();
}
