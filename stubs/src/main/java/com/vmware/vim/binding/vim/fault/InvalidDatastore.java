// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.InvalidDatastore (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class InvalidDatastore extends VimFault {

   private static final long serialVersionUID = 1L;

   public InvalidDatastore() {
   }

   public InvalidDatastore(String message) {
      super(message);
   }
}
