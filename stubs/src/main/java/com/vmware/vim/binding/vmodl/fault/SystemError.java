// Stand-in for the vSphere binding fault com.vmware.vim.binding.vmodl.fault.SystemError (written from this project's calls).
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class SystemError extends MethodFault {

   private static final long serialVersionUID = 1L;

   private String reason;

   public SystemError() {
   }

   public SystemError(String message) {
      super(message);
   }

   public String getReason() {
      return reason;
   }

   public void setReason(String reason) {
      this.reason = reason;
   }
}
