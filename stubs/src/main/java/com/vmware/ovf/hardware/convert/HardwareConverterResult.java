// Stand-in for the OVF library's com.vmware.ovf.hardware.convert.HardwareConverterResult (written from this project's calls).
package com.vmware.ovf.hardware.convert;

import com.vmware.ovf.OvfResult;
import com.vmware.ovf.hardware.model.Hardware;

public class HardwareConverterResult extends OvfResult<Hardware> {
   private static final long serialVersionUID = 1L;

   public Hardware getHardware() {
      return getResult();
   }
}
