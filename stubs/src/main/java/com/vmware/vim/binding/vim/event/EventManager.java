// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.event.EventManager (written from this project's calls).
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface EventManager extends ManagedObject {
   void postEvent(Event event, TaskInfo taskInfo, Future<?> future);
}
