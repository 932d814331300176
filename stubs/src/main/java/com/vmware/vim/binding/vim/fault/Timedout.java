// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.Timedout (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class Timedout extends VimFault {

   private static final long serialVersionUID = 1L;

   public Timedout() {
   }

   public Timedout(String message) {
      super(message);
   }
}
