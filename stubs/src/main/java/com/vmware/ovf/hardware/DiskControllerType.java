// Stand-in for the OVF library's com.vmware.ovf.hardware.DiskControllerType (written from this project's calls).
package com.vmware.ovf.hardware;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public enum DiskControllerType {
   IDE,
   SCSI,
   SATA,
   NVME;

   public static Collection<DiskControllerType> getAll() {
      return Arrays.asList(values());
   }

   public Collection<DiskControllerSubType> getSubTypes() {
      switch (this) {
         case SCSI:
            return Arrays.asList(DiskControllerSubType.ScsiSubType.values());
         case SATA:
            return Arrays.asList(DiskControllerSubType.SataSubType.values());
         default:
            return Collections.emptyList();
      }
   }
}
