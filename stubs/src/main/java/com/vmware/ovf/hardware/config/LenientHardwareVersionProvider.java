// Stand-in for the OVF library's com.vmware.ovf.hardware.config.LenientHardwareVersionProvider: every version, default VMX15.
package com.vmware.ovf.hardware.config;

import java.util.ArrayList;
import java.util.List;

import com.vmware.ovf.hardware.HardwareVersion;

public final class LenientHardwareVersionProvider implements HardwareVersionProvider {
   private static final LenientHardwareVersionProvider INSTANCE = new LenientHardwareVersionProvider();

   private LenientHardwareVersionProvider() {
   }

   public static HardwareVersionProvider getInstance() {
      return INSTANCE;
   }

   @Override
   public List<HardwareVersion> getSupportedVersions() {
      List<HardwareVersion> l = new ArrayList<>();
      for (HardwareVersion v : HardwareVersion.values()) {
         if (v != HardwareVersion.ANY) {
            l.add(v);
         }
      }
      return l;
   }

   @Override
   public HardwareVersion getDefaultVersion() {
      return HardwareVersion.VMX15;
   }
}
