// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.FileFault (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class FileFault extends VimFault {

   private static final long serialVersionUID = 1L;

   public FileFault() {
   }

   public FileFault(String message) {
      super(message);
   }
}
