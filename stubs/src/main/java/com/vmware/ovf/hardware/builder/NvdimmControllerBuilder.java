// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.NvdimmControllerBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.model.Hardware;
import com.vmware.ovf.hardware.model.NvdimmController;

public class NvdimmControllerBuilder {
   private final NvdimmController controller = new NvdimmController();
   private final Hardware hardware;

   NvdimmControllerBuilder(Hardware hardware) {
      this.hardware = hardware;
   }

   public void setBusNumber(int busNumber) {
      controller.setBusNumber(busNumber);
   }

   public HardwareReference<NvdimmController> finishAndAdd() {
      hardware.getNvdimmControllers().add(controller);
      return new HardwareReference<>(controller);
   }
}
