// Stand-in for the OVF library's com.vmware.ovf.hardware.config.LenientHardwareConfiguration: no limits, every type.
package com.vmware.ovf.hardware.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.vmware.ovf.hardware.DiskControllerSubType;
import com.vmware.ovf.hardware.DiskControllerType;
import com.vmware.ovf.hardware.NetworkAdapterType;
import com.vmware.ovf.hardware.NvmControllerType;
import com.vmware.ovf.hardware.USBControllerType;
import com.vmware.ovf.hardware.convert.RasdToUSBControllerType;

public final class LenientHardwareConfiguration implements HardwareConfiguration {
   private static final LenientHardwareConfiguration INSTANCE = new LenientHardwareConfiguration();

   private LenientHardwareConfiguration() {
   }

   public static HardwareConfiguration getInstance() {
      return INSTANCE;
   }

   @Override public Integer getMaximumFloppyCount() { return null; }
   @Override public Integer getMaximumCoresPerSocket() { return null; }
   @Override public Integer getMinimumMemoryMb() { return null; }
   @Override public Integer getMaximumMemoryMb() { return null; }
   @Override public Integer getDefaultMemoryMb() { return null; }
   @Override public Integer getMaximumNumCpus() { return null; }

   @Override
   public List<NetworkAdapterType> getNetworkAdapterTypes() {
      return Arrays.asList(NetworkAdapterType.values());
   }

   @Override public Integer getMinimumDiskControllerCount(DiskControllerType type) { return null; }
   @Override public Integer getMaximumDiskControllerCount(DiskControllerType type) { return null; }

   @Override
   public List<DiskControllerSubType> getDiskControllerSubTypes(DiskControllerType type) {
      return new ArrayList<>(type.getSubTypes());
   }

   @Override
   public String getRecommendedUSBController() {
      return RasdToUSBControllerType.getToRasdUSBControllerType(USBControllerType.EHCI);
   }

   @Override public boolean getVbsSupported() { return true; }

   @Override
   public List<DiskControllerType> getSupportedControllersForDisks() {
      return Arrays.asList(DiskControllerType.values());
   }

   @Override
   public List<DiskControllerType> getSupportedControllersForDrives() {
      return Arrays.asList(DiskControllerType.values());
   }

   @Override public Integer getMinimumNvmControllerCount(NvmControllerType type) { return null; }
   @Override public Integer getMaximumNvmControllerCount(NvmControllerType type) { return null; }
   @Override public Collection<Integer> getValidSlots(DiskControllerType type) { return null; }
}
