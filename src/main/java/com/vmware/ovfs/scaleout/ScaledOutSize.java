/*
 * Immutable pair of counts, one for vApps and one for VMs, in a scaled-out result, readable
 * through getters and printed on one line by toString.
 */
package com.vmware.ovfs.scaleout;

public class ScaledOutSize {
   private final int vappCount;
   private final int vmCount;

   public ScaledOutSize(int vappCount, int vmCount) {
      this.vappCount = vappCount;
      this.vmCount = vmCount;
   }

   public int getVappCount() {
      return this.vappCount;
   }

   public int getVmCount() {
      return this.vmCount;
   }

   @Override
   public String toString() {
      return "vApps: " + vappCount + ", VMs: " + vmCount;
   }

}
