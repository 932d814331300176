// Stand-in for the vSphere binding fault com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault (written from this project's calls).
package com.vmware.vim.binding.dataservice.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class AlreadyExistsFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public AlreadyExistsFault() {
   }

   public AlreadyExistsFault(String message) {
      super(message);
   }
}
