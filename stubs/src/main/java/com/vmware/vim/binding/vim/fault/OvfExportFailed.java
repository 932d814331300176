// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.OvfExportFailed (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class OvfExportFailed extends VimFault {

   private static final long serialVersionUID = 1L;

   public OvfExportFailed() {
   }

   public OvfExportFailed(String message) {
      super(message);
   }
}
