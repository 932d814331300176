// Stand-in for the OVF library's com.vmware.ovf.hardware.HardwareCommons (written from this project's calls).
package com.vmware.ovf.hardware;

public final class HardwareCommons {
   private HardwareCommons() {
   }

   /** Optional integers of the model are unset when null or negative. */
   public static boolean isOptionalIntegerSet(Integer value) {
      return value != null && value >= 0;
   }
}
