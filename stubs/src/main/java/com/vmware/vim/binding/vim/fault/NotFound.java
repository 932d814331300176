// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.NotFound (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class NotFound extends VimFault {

   private static final long serialVersionUID = 1L;

   public NotFound() {
   }

   public NotFound(String message) {
      super(message);
   }
}
