// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.InaccessibleDatastore (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class InaccessibleDatastore extends VimFault {

   private static final long serialVersionUID = 1L;

   public InaccessibleDatastore() {
   }

   public InaccessibleDatastore(String message) {
      super(message);
   }
}
