// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.FloppyBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.FloppyType;
import com.vmware.ovf.hardware.model.Floppy;
import com.vmware.ovf.hardware.model.Hardware;

public class FloppyBuilder implements ImageAwareBuilder, ConnectedAwareBuilder {
   private final Floppy floppy = new Floppy();
   private final Hardware hardware;

   FloppyBuilder(Hardware hardware) {
      this.hardware = hardware;
   }

   @Override
   public ImageBuilder beginImage() {
      return new ImageBuilder(floppy::setImage);
   }

   @Override
   public void setStartConnected(boolean startConnected) {
      floppy.setStartConnected(startConnected);
   }

   public void setBusNumber(int busNumber) {
      floppy.setBusNumber(busNumber);
   }

   public void setType(FloppyType type) {
      floppy.setType(type);
   }

   public HardwareReference<Floppy> finishAndAdd() {
      hardware.getFloppies().add(floppy);
      return new HardwareReference<>(floppy);
   }
}
