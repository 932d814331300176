// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.ConcurrentAccess (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class ConcurrentAccess extends VimFault {

   private static final long serialVersionUID = 1L;

   public ConcurrentAccess() {
   }

   public ConcurrentAccess(String message) {
      super(message);
   }
}
