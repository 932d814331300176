// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.HardwareBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.HardwareVersion;
import com.vmware.ovf.hardware.model.Cpu;
import com.vmware.ovf.hardware.model.Hardware;
import com.vmware.ovf.hardware.model.Memory;

public class HardwareBuilder {
   private final Hardware hardware = new Hardware();

   public HardwareBuilder() {
      hardware.setCpu(new Cpu());
      hardware.setMemory(new Memory());
   }

   public void setHardwareVersion(HardwareVersion version) {
      hardware.setHardwareVersion(version);
   }

   public void setCpuNums(int cpuNums) {
      hardware.getCpu().setCpuNums(cpuNums);
   }

   public void setCpuCoresPerSocket(int coresPerSocket) {
      hardware.getCpu().setCoresPerSocket(coresPerSocket);
   }

   public void setMemoryMb(int memoryMb) {
      hardware.getMemory().setMemoryMb(memoryMb);
   }

   public void setStorageGroupName(String storageGroupName) {
      hardware.setStorageGroupName(storageGroupName);
   }

   public AllocationBuilder beginCpuAllocation() {
      return new AllocationBuilder(hardware.getCpu()::setAllocation);
   }

   public AllocationBuilder beginMemoryAllocation() {
      return new AllocationBuilder(hardware.getMemory()::setAllocation);
   }

   public DiskControllerBuilder beginDiskController() { return new DiskControllerBuilder(hardware); }
   public DiskBuilder beginDisk() { return new DiskBuilder(hardware); }
   public DriveBuilder beginDrive() { return new DriveBuilder(hardware); }
   public FloppyBuilder beginFloppy() { return new FloppyBuilder(hardware); }
   public ParallelPortBuilder beginParallelPort() { return new ParallelPortBuilder(hardware); }
   public SerialPortBuilder beginSerialPort() { return new SerialPortBuilder(hardware); }
   public USBControllerBuilder beginUSBController() { return new USBControllerBuilder(hardware); }
   public VideoCardBuilder beginVideoCard() { return new VideoCardBuilder(hardware); }
   public SoundCardBuilder beginSoundCard() { return new SoundCardBuilder(hardware); }
   public NetworkAdapterBuilder beginNetworkAdapter() { return new NetworkAdapterBuilder(hardware); }
   public NvdimmControllerBuilder beginNvdimmController() { return new NvdimmControllerBuilder(hardware); }
   public NvdimmBuilder beginNvdimm() { return new NvdimmBuilder(hardware); }
   public NvramBuilder beginNvram() { return new NvramBuilder(hardware); }

   /** Completes the model: without a version it is {@link HardwareVersion#any()}. */
   public void build() {
      if (hardware.getHardwareVersion() == null) {
         hardware.setHardwareVersion(HardwareVersion.any());
      }
   }

   public Hardware getResult() {
      return hardware;
   }
}
