// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.SerialPortBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.model.Hardware;
import com.vmware.ovf.hardware.model.SerialPort;

public class SerialPortBuilder implements ConnectedAwareBuilder {
   private final SerialPort port = new SerialPort();
   private final Hardware hardware;

   SerialPortBuilder(Hardware hardware) {
      this.hardware = hardware;
   }

   @Override
   public void setStartConnected(boolean startConnected) {
      port.setStartConnected(startConnected);
   }

   public void setUnitNumber(int unitNumber) {
      port.setUnitNumber(unitNumber);
   }

   public void setYieldOnPoll(boolean yieldOnPoll) {
      port.setYieldOnPoll(yieldOnPoll);
   }

   public HardwareReference<SerialPort> finishAndAdd() {
      hardware.getSerialPorts().add(port);
      return new HardwareReference<>(port);
   }
}
