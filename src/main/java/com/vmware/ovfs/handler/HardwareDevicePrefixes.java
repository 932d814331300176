/*
 * Gives the name prefix for a disk controller from its type and optional subtype, using a
 * HardwareDiskControllerTypeMap filled once in a static initializer. Each SCSI or SATA subtype
 * shares its bus's prefix, and so does the bare bus type.
 */
package com.vmware.ovfs.handler;

import com.vmware.ovf.hardware.DiskControllerSubType;
import com.vmware.ovf.hardware.DiskControllerType;

public class HardwareDevicePrefixes {
   private static final HardwareDiskControllerTypeMap<String>
      DISK_CONTROLLER_TYPE_TO_PREFIX = new HardwareDiskControllerTypeMap<>();

   private static void map(DiskControllerType type, DiskControllerSubType subType,
      String prefix) {
      DISK_CONTROLLER_TYPE_TO_PREFIX.put(type, subType, prefix);
   }

   static {
      // IDE and NVME are mapped only with a null subtype.
      map(DiskControllerType.IDE, null, "ide");
      map(DiskControllerType.SCSI, null, "scsi");
      map(DiskControllerType.SCSI, DiskControllerSubType.ScsiSubType.BUS_LOGIC, "scsi");
      map(DiskControllerType.SCSI, DiskControllerSubType.ScsiSubType.LSI_LOGIC_SAS, "scsi");
      map(DiskControllerType.SCSI, DiskControllerSubType.ScsiSubType.PARA_VIRTUALIZED, "scsi");
      map(DiskControllerType.SCSI, DiskControllerSubType.ScsiSubType.LSI_LOGIC_PARALLEL, "scsi");
      map(DiskControllerType.SATA, null, "sata");
      map(DiskControllerType.SATA, DiskControllerSubType.SataSubType.AHCI, "sata");
      map(DiskControllerType.NVME, null, "nvme");
   }

   public static String getDiskControllerPrefix(DiskControllerType type, DiskControllerSubType
      subType) {
      String prefix = DISK_CONTROLLER_TYPE_TO_PREFIX.get(type, subType);
      // The assert runs only when assertions are enabled; otherwise an unmapped pair such as (IDE,
      // AHCI) returns null.
      assert prefix != null : new StringBuilder().append("No prefix for ")
         .append(type).append("/").append(subType)
         .toString();
      return prefix;
   }
}
