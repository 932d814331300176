// Stand-in for the OVF library's com.vmware.ovf.hardware.convert.HardwareConverterInput (written from this project's calls).
package com.vmware.ovf.hardware.convert;

import com.vmware.ovf.OvfError;
import com.vmware.ovf.OvfException;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.OvfMessage;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement;
import com.vmware.ovf.ost.VirtualSystemElement;

public class HardwareConverterInput {
   private final VirtualSystemElement virtualSystem;
   private final VirtualHardwareSectionElement section;
   private final String configuration;

   public HardwareConverterInput(VirtualSystemElement virtualSystem, VirtualHardwareSectionElement section,
         String configuration) throws OvfException {
      if (section == null) {
         throw new OvfException(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.ELEMENT_MISSING,
               "VirtualHardwareSection").at(virtualSystem.getLocation()));
      }
      this.virtualSystem = virtualSystem;
      this.section = section;
      this.configuration = configuration;
   }

   public VirtualSystemElement getVirtualSystem() {
      return virtualSystem;
   }

   public VirtualHardwareSectionElement getSection() {
      return section;
   }

   public String getConfiguration() {
      return configuration;
   }
}
