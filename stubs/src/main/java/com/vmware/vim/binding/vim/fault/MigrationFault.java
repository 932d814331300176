// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.MigrationFault (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class MigrationFault extends VimFault {

   private static final long serialVersionUID = 1L;

   public MigrationFault() {
   }

   public MigrationFault(String message) {
      super(message);
   }
}
