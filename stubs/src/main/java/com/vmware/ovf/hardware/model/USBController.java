// Stand-in for the OVF library's com.vmware.ovf.hardware.model.USBController (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

import com.vmware.ovf.hardware.USBControllerType;

public class USBController extends HardwareBase {
   private static final long serialVersionUID = 1L;

   private USBControllerType type;
   private Integer ehciPciSlotNumber;
   private Integer pciSlotNumber;

   public USBControllerType getType() {
      return type;
   }

   public void setType(USBControllerType type) {
      this.type = type;
   }

   public Integer getEhciPciSlotNumber() {
      return ehciPciSlotNumber;
   }

   public void setEhciPciSlotNumber(Integer ehciPciSlotNumber) {
      this.ehciPciSlotNumber = ehciPciSlotNumber;
   }

   public Integer getPciSlotNumber() {
      return pciSlotNumber;
   }

   public void setPciSlotNumber(Integer pciSlotNumber) {
      this.pciSlotNumber = pciSlotNumber;
   }
}
