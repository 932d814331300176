// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.ParallelPortBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.model.Hardware;
import com.vmware.ovf.hardware.model.ParallelPort;

public class ParallelPortBuilder implements ConnectedAwareBuilder {
   private final ParallelPort port = new ParallelPort();
   private final Hardware hardware;

   ParallelPortBuilder(Hardware hardware) {
      this.hardware = hardware;
   }

   @Override
   public void setStartConnected(boolean startConnected) {
      port.setStartConnected(startConnected);
   }

   public void setUnitNumber(int unitNumber) {
      port.setUnitNumber(unitNumber);
   }

   public HardwareReference<ParallelPort> finishAndAdd() {
      hardware.getParallelPorts().add(port);
      return new HardwareReference<>(port);
   }
}
