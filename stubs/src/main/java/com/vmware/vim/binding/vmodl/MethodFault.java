// Stand-in for the vSphere binding fault com.vmware.vim.binding.vmodl.MethodFault (written from this project's calls).
package com.vmware.vim.binding.vmodl;

/** Root of the server faults; unchecked, like every fault of the binding. */
public class MethodFault extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private MethodFault faultCause;
   private LocalizableMessage[] faultMessage;

   public MethodFault() {
   }

   public MethodFault(String message) {
      super(message);
   }

   public MethodFault getFaultCause() {
      return faultCause;
   }

   public void setFaultCause(MethodFault faultCause) {
      this.faultCause = faultCause;
   }

   public LocalizableMessage[] getFaultMessage() {
      return faultMessage;
   }

   public void setFaultMessage(LocalizableMessage[] faultMessage) {
      this.faultMessage = faultMessage;
   }
}
