// Stand-in for the OVF library's com.vmware.ovf.hardware.model.Hardware (the device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import com.vmware.ovf.hardware.HardwareVersion;

public class Hardware implements Serializable {
   private static final long serialVersionUID = 1L;

   private HardwareVersion hardwareVersion;
   private String storageGroupName;
   private Cpu cpu;
   private Memory memory;
   private Image nvram;
   private final Collection<DiskController> diskControllers = new ArrayList<>();
   private final Collection<Disk> disks = new ArrayList<>();
   private final Collection<Drive> drives = new ArrayList<>();
   private final Collection<Floppy> floppies = new ArrayList<>();
   private final Collection<NetworkAdapter> networkAdapters = new ArrayList<>();
   private final Collection<ParallelPort> parallelPorts = new ArrayList<>();
   private final Collection<SerialPort> serialPorts = new ArrayList<>();
   private final Collection<USBController> usbControllers = new ArrayList<>();
   private final Collection<VideoCard> videoCards = new ArrayList<>();
   private final Collection<SoundCard> soundCards = new ArrayList<>();
   private final Collection<NvdimmController> nvdimmControllers = new ArrayList<>();
   private final Collection<Nvdimm> nvdimms = new ArrayList<>();

   public HardwareVersion getHardwareVersion() { return hardwareVersion; }
   public void setHardwareVersion(HardwareVersion hardwareVersion) { this.hardwareVersion = hardwareVersion; }
   public String getStorageGroupName() { return storageGroupName; }
   public void setStorageGroupName(String storageGroupName) { this.storageGroupName = storageGroupName; }
   public Cpu getCpu() { return cpu; }
   public void setCpu(Cpu cpu) { this.cpu = cpu; }
   public Memory getMemory() { return memory; }
   public void setMemory(Memory memory) { this.memory = memory; }
   public Image getNvram() { return nvram; }
   public void setNvram(Image nvram) { this.nvram = nvram; }
   public Collection<DiskController> getDiskControllers() { return diskControllers; }
   public Collection<Disk> getDisks() { return disks; }
   public Collection<Drive> getDrives() { return drives; }
   public Collection<Floppy> getFloppies() { return floppies; }
   public Collection<NetworkAdapter> getNetworkAdapters() { return networkAdapters; }
   public Collection<ParallelPort> getParallelPorts() { return parallelPorts; }
   public Collection<SerialPort> getSerialPorts() { return serialPorts; }
   public Collection<USBController> getUSBControllers() { return usbControllers; }
   public Collection<VideoCard> getVideoCards() { return videoCards; }
   public Collection<SoundCard> getSoundCards() { return soundCards; }
   public Collection<NvdimmController> getNvdimmControllers() { return nvdimmControllers; }
   public Collection<Nvdimm> getNvdimms() { return nvdimms; }
}
