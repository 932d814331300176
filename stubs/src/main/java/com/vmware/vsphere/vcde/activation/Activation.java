// Stand-in for the vCDE thread context com.vmware.vsphere.vcde.activation.Activation (written from this project's calls).
package com.vmware.vsphere.vcde.activation;

/**
 * The activation (request) id and operation id of the current thread. The activity executor
 * carries them from the submitting thread to the phases and events of the activity.
 */
public final class Activation {

   private static final ThreadLocal<String[]> CURRENT = new ThreadLocal<>();

   private Activation() {
   }

   public static String getActivationId() {
      String[] ids = CURRENT.get();
      return ids == null ? null : ids[0];
   }

   public static String getOperationId() {
      String[] ids = CURRENT.get();
      return ids == null ? null : ids[1];
   }

   public static void set(String activationId, String operationId) {
      if (activationId == null && operationId == null) {
         CURRENT.remove();
      } else {
         CURRENT.set(new String[] { activationId, operationId });
      }
   }
}
