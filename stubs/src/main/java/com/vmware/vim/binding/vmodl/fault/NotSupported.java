// Stand-in for the vSphere binding fault com.vmware.vim.binding.vmodl.fault.NotSupported (written from this project's calls).
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class NotSupported extends MethodFault {

   private static final long serialVersionUID = 1L;

   public NotSupported() {
   }

   public NotSupported(String message) {
      super(message);
   }
}
