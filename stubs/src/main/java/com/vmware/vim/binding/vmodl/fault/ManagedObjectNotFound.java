// Stand-in for the vSphere binding fault com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound (written from this project's calls).
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

public class ManagedObjectNotFound extends MethodFault {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference obj;

   public ManagedObjectNotFound() {
   }

   public ManagedObjectNotFound(String message) {
      super(message);
   }

   public ManagedObjectReference getObj() {
      return obj;
   }

   public void setObj(ManagedObjectReference obj) {
      this.obj = obj;
   }
}
