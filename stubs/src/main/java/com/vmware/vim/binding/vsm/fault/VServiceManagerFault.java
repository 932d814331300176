// Stand-in for the vSphere binding fault com.vmware.vim.binding.vsm.fault.VServiceManagerFault (written from this project's calls).
package com.vmware.vim.binding.vsm.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class VServiceManagerFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public VServiceManagerFault() {
   }

   public VServiceManagerFault(String message) {
      super(message);
   }
}
