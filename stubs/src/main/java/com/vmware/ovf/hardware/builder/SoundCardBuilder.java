// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.SoundCardBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.SoundCardType;
import com.vmware.ovf.hardware.model.Hardware;
import com.vmware.ovf.hardware.model.SoundCard;

public class SoundCardBuilder implements PciSlotAwareBuilder {
   private final SoundCard card = new SoundCard();
   private final Hardware hardware;

   SoundCardBuilder(Hardware hardware) {
      this.hardware = hardware;
   }

   @Override
   public void setPciSlotNumber(int pciSlotNumber) {
      card.setPciSlotNumber(pciSlotNumber);
   }

   public void setType(SoundCardType type) {
      card.setType(type);
   }

   public HardwareReference<SoundCard> finishAndAdd() {
      hardware.getSoundCards().add(card);
      return new HardwareReference<>(card);
   }
}
