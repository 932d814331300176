// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.CustomizationFault (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class CustomizationFault extends VimFault {

   private static final long serialVersionUID = 1L;

   public CustomizationFault() {
   }

   public CustomizationFault(String message) {
      super(message);
   }
}
