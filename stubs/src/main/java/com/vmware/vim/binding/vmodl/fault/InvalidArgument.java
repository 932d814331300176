// Stand-in for the vSphere binding fault com.vmware.vim.binding.vmodl.fault.InvalidArgument (written from this project's calls).
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidArgument extends MethodFault {

   private static final long serialVersionUID = 1L;

   public InvalidArgument() {
   }

   public InvalidArgument(String message) {
      super(message);
   }
}
