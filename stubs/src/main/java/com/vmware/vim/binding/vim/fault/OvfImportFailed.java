// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.OvfImportFailed (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class OvfImportFailed extends VimFault {

   private static final long serialVersionUID = 1L;

   public OvfImportFailed() {
   }

   public OvfImportFailed(String message) {
      super(message);
   }
}
