// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.SnapshotFault (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class SnapshotFault extends VimFault {

   private static final long serialVersionUID = 1L;

   public SnapshotFault() {
   }

   public SnapshotFault(String message) {
      super(message);
   }
}
