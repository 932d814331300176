// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.InvalidState (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class InvalidState extends VimFault {

   private static final long serialVersionUID = 1L;

   public InvalidState() {
   }

   public InvalidState(String message) {
      super(message);
   }
}
