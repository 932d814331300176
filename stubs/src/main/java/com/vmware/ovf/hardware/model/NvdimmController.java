// Stand-in for the OVF library's com.vmware.ovf.hardware.model.NvdimmController (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

public class NvdimmController extends HardwareBase {
   private static final long serialVersionUID = 1L;

   private int busNumber = 0;

   public int getBusNumber() {
      return busNumber;
   }

   public void setBusNumber(int busNumber) {
      this.busNumber = busNumber;
   }
}
