// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.VimFault (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class VimFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public VimFault() {
   }

   public VimFault(String message) {
      super(message);
   }
}
