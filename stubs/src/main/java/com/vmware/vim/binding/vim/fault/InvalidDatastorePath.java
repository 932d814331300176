// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.InvalidDatastorePath (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class InvalidDatastorePath extends VimFault {

   private static final long serialVersionUID = 1L;

   public InvalidDatastorePath() {
   }

   public InvalidDatastorePath(String message) {
      super(message);
   }
}
