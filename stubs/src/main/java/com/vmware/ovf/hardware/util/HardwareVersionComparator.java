// Stand-in for the OVF library's com.vmware.ovf.hardware.util.HardwareVersionComparator (written from this project's calls).
package com.vmware.ovf.hardware.util;

import java.io.Serializable;
import java.util.Comparator;

import com.vmware.ovf.hardware.HardwareVersion;

public final class HardwareVersionComparator implements Comparator<HardwareVersion>, Serializable {
   private static final long serialVersionUID = 1L;
   private static final HardwareVersionComparator INSTANCE = new HardwareVersionComparator();

   private HardwareVersionComparator() {
   }

   public static HardwareVersionComparator getInstance() {
      return INSTANCE;
   }

   @Override
   public int compare(HardwareVersion a, HardwareVersion b) {
      return Integer.compare(a.getNumber(), b.getNumber());
   }
}
