// Stand-in for the vSphere binding fault com.vmware.vim.binding.pbm.fault.PBMFault (written from this project's calls).
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class PBMFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public PBMFault() {
   }

   public PBMFault(String message) {
      super(message);
   }
}
