// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.USBControllerBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.USBControllerType;
import com.vmware.ovf.hardware.model.Hardware;
import com.vmware.ovf.hardware.model.USBController;

public class USBControllerBuilder implements PciSlotAwareBuilder {
   private final USBController controller = new USBController();
   private final Hardware hardware;

   USBControllerBuilder(Hardware hardware) {
      this.hardware = hardware;
   }

   /** -1 means not set. */
   @Override
   public void setPciSlotNumber(int pciSlotNumber) {
      controller.setPciSlotNumber(pciSlotNumber);
   }

   public void setEhciPciSlotNumber(int pciSlotNumber) {
      controller.setEhciPciSlotNumber(pciSlotNumber);
   }

   public void setType(USBControllerType type) {
      controller.setType(type);
   }

   public HardwareReference<USBController> finishAndAdd() {
      hardware.getUSBControllers().add(controller);
      return new HardwareReference<>(controller);
   }
}
