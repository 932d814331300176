// Stand-in for the OVF library's com.vmware.ovf.hardware.convert.HardwareSectionCreatorInput (written from this project's calls).
package com.vmware.ovf.hardware.convert;

import com.vmware.ovf.hardware.model.Hardware;

public class HardwareSectionCreatorInput {
   private final Hardware hardware;
   private final String vsOvfId;
   private String[] transport;

   public HardwareSectionCreatorInput(Hardware hardware, String vsOvfId) {
      this.hardware = hardware;
      this.vsOvfId = vsOvfId;
   }

   public Hardware getHardware() {
      return hardware;
   }

   public String getVsOvfId() {
      return vsOvfId;
   }

   public String[] getTransport() {
      return transport;
   }

   public void setTransport(String[] transport) {
      this.transport = transport;
   }
}
