// Stand-in for the OVF library's com.vmware.ovf.hardware.config.HardwareConfiguration (limits; null means no limit).
package com.vmware.ovf.hardware.config;

import java.util.Collection;
import java.util.List;

import com.vmware.ovf.hardware.DiskControllerSubType;
import com.vmware.ovf.hardware.DiskControllerType;
import com.vmware.ovf.hardware.NetworkAdapterType;
import com.vmware.ovf.hardware.NvmControllerType;

public interface HardwareConfiguration {
   Integer getMaximumFloppyCount();

   Integer getMaximumCoresPerSocket();

   Integer getMinimumMemoryMb();

   Integer getMaximumMemoryMb();

   Integer getDefaultMemoryMb();

   Integer getMaximumNumCpus();

   List<NetworkAdapterType> getNetworkAdapterTypes();

   Integer getMinimumDiskControllerCount(DiskControllerType type);

   Integer getMaximumDiskControllerCount(DiskControllerType type);

   List<DiskControllerSubType> getDiskControllerSubTypes(DiskControllerType type);

   String getRecommendedUSBController();

   boolean getVbsSupported();

   List<DiskControllerType> getSupportedControllersForDisks();

   List<DiskControllerType> getSupportedControllersForDrives();

   Integer getMinimumNvmControllerCount(NvmControllerType type);

   Integer getMaximumNvmControllerCount(NvmControllerType type);

   Collection<Integer> getValidSlots(DiskControllerType type);
}
