// Stand-in for the vSphere binding fault com.vmware.vim.binding.vsm.fault.NoPermission (written from this project's calls).
package com.vmware.vim.binding.vsm.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class NoPermission extends MethodFault {

   private static final long serialVersionUID = 1L;

   public NoPermission() {
   }

   public NoPermission(String message) {
      super(message);
   }
}
