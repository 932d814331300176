// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.TaskInProgress (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class TaskInProgress extends VimFault {

   private static final long serialVersionUID = 1L;

   public TaskInProgress() {
   }

   public TaskInProgress(String message) {
      super(message);
   }
}
