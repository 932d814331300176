// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.Task (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface Task extends ManagedObject {
   void cancel(Future<?> future);
   TaskInfo getInfo();
   void getInfo(Future<?> future);
}
