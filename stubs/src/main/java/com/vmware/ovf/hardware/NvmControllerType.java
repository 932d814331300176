// Stand-in for the OVF library's com.vmware.ovf.hardware.NvmControllerType (written from this project's calls).
package com.vmware.ovf.hardware;

import java.util.Arrays;
import java.util.Collection;

public enum NvmControllerType {
   NVDIMM;

   public static Collection<NvmControllerType> getAll() {
      return Arrays.asList(values());
   }
}
