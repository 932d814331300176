/*
 * Sets the four VMDK spec fields from a disk provisioning type: every handled type gives a flat,
 * unsplit disk, and the types differ only in the thin and eager-scrub flags.
 */
package com.vmware.ovfs.handler.hardware;

import com.vmware.vcenter.ovf.DiskProvisioningType;
import com.vmware.vcenter.vdcs.VmdkDiskSpec;

public class VmdkDiskSpecPopulator {
   public static void populateDiskSpec(VmdkDiskSpec vmdkSpec, DiskProvisioningType provisioning) {
      switch (provisioning.getEnumValue()) {
         case thin:
            vmdkSpec.setFormat(VmdkDiskSpec.DiskFormat.FLAT);
            vmdkSpec.setThinProvisioned(true);
            vmdkSpec.setSplit(false);
            vmdkSpec.setEagerlyScrub(false);
            break;
         case thick:
         // An unknown provisioning value is given the thick settings rather than rejected.
         case _UNKNOWN:
            vmdkSpec.setFormat(VmdkDiskSpec.DiskFormat.FLAT);
            vmdkSpec.setThinProvisioned(false);
            vmdkSpec.setSplit(false);
            vmdkSpec.setEagerlyScrub(false);
            break;
         case eagerZeroedThick:
            vmdkSpec.setFormat(VmdkDiskSpec.DiskFormat.FLAT);
            vmdkSpec.setThinProvisioned(false);
            vmdkSpec.setSplit(false);
            vmdkSpec.setEagerlyScrub(true);
            break;
         // Reached only by enum values not listed above.
         default:
            throw new AssertionError("Unexpected provisioning type: " + provisioning);
      }
   }
}
