// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.DriveBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.DriveSubType;
import com.vmware.ovf.hardware.DriveType;
import com.vmware.ovf.hardware.model.Drive;
import com.vmware.ovf.hardware.model.Hardware;

public class DriveBuilder implements DiskControllerAwareBuilder, ImageAwareBuilder, ConnectedAwareBuilder {
   private final Drive drive = new Drive();
   private final Hardware hardware;

   DriveBuilder(Hardware hardware) {
      this.hardware = hardware;
   }

   @Override
   public void setUnitNumber(int unitNumber) {
      drive.setUnitNumber(unitNumber);
   }

   @Override
   public void setDiskControllerReference(DiskControllerReference reference) {
      drive.setDiskController(reference.getEntity());
   }

   @Override
   public ImageBuilder beginImage() {
      return new ImageBuilder(drive::setImage);
   }

   @Override
   public void setStartConnected(boolean startConnected) {
      drive.setStartConnected(startConnected);
   }

   public void setType(DriveType type) {
      drive.setType(type);
   }

   public void setSubType(DriveSubType subType) {
      drive.setSubType(subType);
   }

   public HardwareReference<Drive> finishAndAdd() {
      hardware.getDrives().add(drive);
      return new HardwareReference<>(drive);
   }
}
