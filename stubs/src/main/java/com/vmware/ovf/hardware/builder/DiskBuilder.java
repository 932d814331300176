// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.DiskBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.model.Disk;
import com.vmware.ovf.hardware.model.Hardware;

public class DiskBuilder implements DiskControllerAwareBuilder, ImageAwareBuilder {
   private final Disk disk = new Disk();
   private final Hardware hardware;

   DiskBuilder(Hardware hardware) {
      this.hardware = hardware;
   }

   @Override
   public void setUnitNumber(int unitNumber) {
      disk.setUnitNumber(unitNumber);
   }

   @Override
   public void setDiskControllerReference(DiskControllerReference reference) {
      disk.setDiskController(reference.getEntity());
   }

   @Override
   public ImageBuilder beginImage() {
      return new ImageBuilder(disk.getImages()::add);
   }

   public void setCapacity(long capacity) {
      disk.setCapacity(capacity);
   }

   public void setStorageGroupName(String storageGroupName) {
      disk.setStorageGroupName(storageGroupName);
   }

   public HardwareReference<Disk> finishAndAdd() {
      hardware.getDisks().add(disk);
      return new HardwareReference<>(disk);
   }
}
