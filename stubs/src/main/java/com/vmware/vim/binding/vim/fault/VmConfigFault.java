// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.VmConfigFault (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class VmConfigFault extends VimFault {

   private static final long serialVersionUID = 1L;

   public VmConfigFault() {
   }

   public VmConfigFault(String message) {
      super(message);
   }
}
