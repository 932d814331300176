// Stand-in for the OVF library's com.vmware.ovf.hardware.model.ParallelPort (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

public class ParallelPort extends HardwareBase {
   private static final long serialVersionUID = 1L;

   private int unitNumber = 0;
   private Boolean startConnected;

   public int getUnitNumber() {
      return unitNumber;
   }

   public void setUnitNumber(int unitNumber) {
      this.unitNumber = unitNumber;
   }

   public Boolean getStartConnected() {
      return startConnected;
   }

   public void setStartConnected(Boolean startConnected) {
      this.startConnected = startConnected;
   }
}
