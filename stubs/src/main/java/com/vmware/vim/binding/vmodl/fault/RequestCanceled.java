// Stand-in for the vSphere binding fault com.vmware.vim.binding.vmodl.fault.RequestCanceled (written from this project's calls).
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class RequestCanceled extends MethodFault {

   private static final long serialVersionUID = 1L;

   public RequestCanceled() {
   }

   public RequestCanceled(String message) {
      super(message);
   }
}
