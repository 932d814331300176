// Stand-in for the OVF library's com.vmware.ovf.hardware.model.SoundCard (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

import com.vmware.ovf.hardware.SoundCardType;

public class SoundCard extends HardwareBase {
   private static final long serialVersionUID = 1L;

   private SoundCardType type;
   private Integer pciSlotNumber;

   public SoundCardType getType() {
      return type;
   }

   public void setType(SoundCardType type) {
      this.type = type;
   }

   public Integer getPciSlotNumber() {
      return pciSlotNumber;
   }

   public void setPciSlotNumber(Integer pciSlotNumber) {
      this.pciSlotNumber = pciSlotNumber;
   }
}
