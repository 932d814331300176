// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.InsufficientResourcesFault (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class InsufficientResourcesFault extends VimFault {

   private static final long serialVersionUID = 1L;

   public InsufficientResourcesFault() {
   }

   public InsufficientResourcesFault(String message) {
      super(message);
   }
}
