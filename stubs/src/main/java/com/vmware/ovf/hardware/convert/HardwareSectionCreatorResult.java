// Stand-in for the OVF library's com.vmware.ovf.hardware.convert.HardwareSectionCreatorResult (written from this project's calls).
package com.vmware.ovf.hardware.convert;

import com.vmware.ovf.OvfResult;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement;

public class HardwareSectionCreatorResult extends OvfResult<VirtualHardwareSectionElement> {
   private static final long serialVersionUID = 1L;

   /** Null on failure. */
   public VirtualHardwareSectionElement getSection() {
      return getResult();
   }
}
