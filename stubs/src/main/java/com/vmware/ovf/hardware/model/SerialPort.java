// Stand-in for the OVF library's com.vmware.ovf.hardware.model.SerialPort (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

public class SerialPort extends HardwareBase {
   private static final long serialVersionUID = 1L;

   private int unitNumber = 0;
   private Boolean startConnected;
   private Boolean yieldOnPoll;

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

   public Boolean getYieldOnPoll() {
      return yieldOnPoll;
   }

   public void setYieldOnPoll(Boolean yieldOnPoll) {
      this.yieldOnPoll = yieldOnPoll;
   }
}
