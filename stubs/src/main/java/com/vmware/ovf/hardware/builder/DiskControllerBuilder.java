// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.DiskControllerBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.DiskControllerSubType;
import com.vmware.ovf.hardware.DiskControllerType;
import com.vmware.ovf.hardware.model.DiskController;
import com.vmware.ovf.hardware.model.Hardware;

public class DiskControllerBuilder {
   private final DiskController controller = new DiskController();
   private final Hardware hardware;

   DiskControllerBuilder(Hardware hardware) {
      this.hardware = hardware;
   }

   public void setType(DiskControllerType type) {
      controller.setType(type);
   }

   public void setSubType(DiskControllerSubType subType) {
      controller.setSubType(subType);
   }

   public void setBusNumber(int busNumber) {
      controller.setBusNumber(busNumber);
   }

   public void setPciSlotNumber(int pciSlotNumber) {
      controller.setPciSlotNumber(pciSlotNumber);
   }

   public DiskControllerReference finishAndAdd() {
      hardware.getDiskControllers().add(controller);
      return new DiskControllerReference(controller);
   }
}
