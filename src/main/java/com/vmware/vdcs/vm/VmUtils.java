/*
 * Converts between the VIM ConfigInfo/ConfigSpec of a VM and the vdcs models, and looks VMs up in
 * vCenter. Reading goes from a ConfigInfo to the models through getVmBios, getPlatformSettings and
 * createVmCompute. Writing goes from a VirtualMachineSpec to a new ConfigSpec through
 * createVmConfigSpec: it sets the scalar settings, then fillCompute, extra config, vApp config and
 * storage profile, and finally a device list built in a fixed order. The lookups share one static
 * handle factory. Spring must inject that factory before any lookup runs. In specs, null or -1
 * numbers are treated as unset and left out.
 */
package com.vmware.vdcs.vm;

import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vdcs.CpuResourceAllocation;
import com.vmware.vcenter.vdcs.MemoryResourceAllocation;
import com.vmware.vcenter.vdcs.VirtualMachineModel;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vcenter.vdcs.VmBiosModel;
import com.vmware.vcenter.vdcs.VmComputeModel;
import com.vmware.vcenter.vdcs.VmExtraSettingsModel;
import com.vmware.vcenter.vdcs.VmNetworkingModel;
import com.vmware.vcenter.vdcs.VmPlatformSettingsModel;
import com.vmware.vcenter.vdcs.VmStorageModel;
import com.vmware.vcenter.vdcs.VmVAppModel;
import com.vmware.vdcs.storagefabric.api.ProfileConfigInfo;
import com.vmware.vdcs.util.CustomizationUtils;
import com.vmware.vdcs.vm.hardware.ParallelPortHandler;
import com.vmware.vdcs.vm.hardware.SerialPortHandler;
import com.vmware.vim.binding.impl.vim.ResourceAllocationInfoImpl;
import com.vmware.vim.binding.impl.vim.SharesInfoImpl;
import com.vmware.vim.binding.impl.vim.option.OptionValueImpl;
import com.vmware.vim.binding.impl.vim.vm.ConfigSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.DefinedProfileSpecImpl;
import com.vmware.vim.binding.vim.ResourceAllocationInfo;
import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The pieces of a virtual machine spec: converters between the VIM
 * ConfigInfo/ConfigSpec of a VM and the vdcs models, and lookups of VMs in
 * vCenter.
 */
@Component
public class VmUtils {
   private static final Logger logger = LoggerHelper.getLogger(VmUtils.class.getName());

   /** VIM guest OS ids are the names of the GuestOsType values, e.g. otherGuest. */
   private static final String GUEST_ID_SUFFIX = "Guest";

   /**
    * Static, but written by the instance setter below, so every caller shares the factory Spring
    * injects last; it stays null until the component has been wired.
    */
   private static VcVimHandleFactory vcVimHandleFactory;

   /**
    * Spring calls this on the component instance, which lets the static lookup methods reach the
    * injected factory.
    */
   @Autowired
   public void setVcVimHandleFactory(VcVimHandleFactory vcVimHandleFactory) {
      VmUtils.vcVimHandleFactory = vcVimHandleFactory;
   }

   //----------------------------------------------------------------------------------------------
   // Lookups
   //----------------------------------------------------------------------------------------------

   /**
    * @return the VM (a stub of vCenter's VirtualMachine)
    * @throws IllegalArgumentException if the URI is not a VM id
    */
   public static VirtualMachine getVirtualMachine(URI vmUri) {
      // The URI is turned into a managed object reference before a handle is borrowed, so a URI
      // that cannot be converted fails without taking a handle.
      ManagedObjectReference vmMoRef = IdUtils.getMoRef(vmUri);
      // try-with-resources returns the borrowed handle when the block ends, also when getVm
      // throws.
      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         return handle.getInventory().getVm(vmMoRef);
      }
   }

   /**
    * @return the name of the VM
    * @throws com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound if there
    *         is no such VM
    * @throws IllegalArgumentException if the URI is not a VM id
    */
   public String getVmName(URI vmUri) {
      // Each call looks the VM up again, borrowing a handle, and reads its whole config to get the
      // name.
      return getVirtualMachine(vmUri).getConfig().getName();
   }

   /**
    * @return the VM settings: id, name, description and guest OS
    */
   public VirtualMachineModel getVirtualMachineModel(URI vmUri) {
      // The config is read once and reused for every field below.
      ConfigInfo configInfo = getVirtualMachine(vmUri).getConfig();
      VirtualMachineModel vm = new VirtualMachineModel();
      vm.setId(IdUtils.toVapiId(vmUri));
      vm.setName(configInfo.getName());
      vm.setDescription(configInfo.getAnnotation());
      // A blank guest id is skipped, so the OS type stays unset instead of being converted from an
      // empty string.
      if (StringUtils.isNotBlank(configInfo.getGuestId())) {
         vm.setOperatingSystemType(toGuestOsType(configInfo.getGuestId()));
      }
      vm.setOperatingSystemName(configInfo.getGuestFullName());
      return vm;
   }

   /**
    * @return the vApp the VM belongs to (its vApp is null if none)
    */
   @SneakyThrows
   public static VmVAppModel getVmVapp(URI vmUri) {
      // getParentVApp reports its result through the future; get() blocks until vCenter answers,
      // and @SneakyThrows lets its checked exceptions escape without being declared.
      BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();
      getVirtualMachine(vmUri).getParentVApp(future);
      ManagedObjectReference vAppMoRef = future.get();

      VmVAppModel vApp = new VmVAppModel();
      // The model's id is the VM's own id; the vApp goes in a separate field.
      vApp.setId(IdUtils.toVapiId(vmUri));
      // A null reference means the VM is in no vApp, so the vApp field is left unset.
      if (vAppMoRef != null) {
         vApp.setVApp(IdUtils.toVapiId(vAppMoRef));
      }
      return vApp;
   }

   //----------------------------------------------------------------------------------------------
   // VIM config info to models
   //----------------------------------------------------------------------------------------------

   public static VmBiosModel getVmBios(URI vmId, ConfigInfo configInfo) {
      VmBiosModel bios = new VmBiosModel();
      bios.setUuid(configInfo.getUuid());
      // Only a non-blank firmware is converted, e.g. "efi" becomes FirmwareType EFI through
      // upper-casing.
      if (StringUtils.isNotBlank(configInfo.getFirmware())) {
         bios.setFirmware(getFirmwareTypeFromConfigString(configInfo.getFirmware()));
      }
      logger.trace("BIOS of VM {0}: {1}", vmId, bios);
      return bios;
   }

   public static VmPlatformSettingsModel getPlatformSettings(URI vmId, ConfigInfo configInfo) {
      VmPlatformSettingsModel platformSettings = new VmPlatformSettingsModel();
      // HardwareUtil maps the VIM version string in the config to the vAPI hardware version.
      platformSettings.setHwVersion(HardwareUtil.getVapiHardwareVersion(configInfo.getVersion()));
      logger.trace("Platform settings of VM {0}: {1}", vmId, platformSettings);
      return platformSettings;
   }

   public static VmComputeModel createVmCompute(URI vmId, ConfigInfo configInfo) {
      VmComputeModel compute = new VmComputeModel();
      VirtualHardware hardware = configInfo.getHardware();
      // toLong widens the VIM integers null-safely; memory stays in MB, as VIM reports it.
      compute.setNumCpus(toLong(hardware.getNumCPU()));
      compute.setNumCoresPerSocket(toLong(hardware.getNumCoresPerSocket()));
      compute.setMemory(toLong(hardware.getMemoryMB()));
      compute.setVirtualICH7mPresent(hardware.getVirtualICH7MPresent());
      compute.setVirtualSMCPresent(hardware.getVirtualSMCPresent());
      compute.setCpuHotAddEnabled(configInfo.getCpuHotAddEnabled());
      compute.setCpuHotRemoveEnabled(configInfo.getCpuHotRemoveEnabled());
      compute.setMemoryHotAddEnabled(configInfo.getMemoryHotAddEnabled());
      compute.setNestedHardwareVirtualization(configInfo.getNestedHVEnabled());
      // Unlike getVmBios, this copies the raw VIM firmware string; fillCompute lower-cases it
      // again when writing a spec.
      compute.setFirmware(configInfo.getFirmware());

      ResourceAllocationInfo cpuAllocation = configInfo.getCpuAllocation();
      // A missing CPU or memory allocation in the config leaves the matching model allocation
      // null.
      if (cpuAllocation != null) {
         CpuResourceAllocation cpu = new CpuResourceAllocation();
         cpu.setReservation(toLong(cpuAllocation.getReservation()));
         cpu.setLimit(toLong(cpuAllocation.getLimit()));
         cpu.setShares(toSharesModel(cpuAllocation.getShares()));
         compute.setCpuResourceAllocation(cpu);
      }
      ResourceAllocationInfo memoryAllocation = configInfo.getMemoryAllocation();
      if (memoryAllocation != null) {
         MemoryResourceAllocation memory = new MemoryResourceAllocation();
         memory.setReservation(toLong(memoryAllocation.getReservation()));
         memory.setLimit(toLong(memoryAllocation.getLimit()));
         memory.setShares(toSharesModel(memoryAllocation.getShares()));
         compute.setMemoryResourceAllocation(memory);
      }
      logger.trace("Compute of VM {0}: {1}", vmId, compute);
      return compute;
   }

   /**
    * @return whether the VM's files are encrypted (the VM has an encryption key)
    */
   public static boolean isEncryptedVm(ConfigInfo configInfo) {
      // A null config counts as not encrypted; any key id, whatever its value, counts as
      // encrypted.
      return configInfo != null && configInfo.getKeyId() != null;
   }

   //----------------------------------------------------------------------------------------------
   // Enumerations
   //----------------------------------------------------------------------------------------------

   /**
    * @return the VIM hardware version (e.g. vmx-13), or null for an unknown version
    */
   public static String getHwVersion(VmPlatformSettingsModel.HardwareVersion version) {
      // Maps each listed version to a zero-padded VIM string, e.g. HW7 to "vmx-07". Any value
      // without a case is logged and gives null, which createVmConfigSpec then stores as the
      // spec's version.
      switch (version.getEnumValue()) {
         case HW4:
            return "vmx-04";
         case HW7:
            return "vmx-07";
         case HW8:
            return "vmx-08";
         case HW9:
            return "vmx-09";
         case HW10:
            return "vmx-10";
         case HW11:
            return "vmx-11";
         case HW12:
            return "vmx-12";
         case HW13:
            return "vmx-13";
         case HW14:
            return "vmx-14";
         case HW15:
            return "vmx-15";
         default:
            logger.warn("Unknown hardware version {0}", version);
            return null;
      }
   }

   /**
    * @param firmware the VIM firmware (bios or efi)
    */
   public static VmBiosModel.FirmwareType getFirmwareTypeFromConfigString(String firmware) {
      // Locale.ROOT keeps the upper-casing independent of the JVM's default locale, e.g. "efi"
      // becomes "EFI". The result must name a FirmwareType value.
      return VmBiosModel.FirmwareType.valueOf(firmware.toUpperCase(Locale.ROOT));
   }

   /**
    * @return whether the id is a VIM guest OS id
    */
   public static boolean hasGuestOsType(String vimGuestId) {
      // matches() needs the whole id to fit: a lower-case first letter, then letters, digits or
      // underscores, ending in "Guest". For example, "otherGuest" fits and "Other" does not.
      return vimGuestId != null && vimGuestId.matches("[a-z][A-Za-z0-9_]*" + GUEST_ID_SUFFIX);
   }

   public static VirtualMachineModel.GuestOsType toGuestOsType(String vimGuestId) {
      // Relies on the model's value names being the VIM guest ids themselves.
      return VirtualMachineModel.GuestOsType.valueOf(vimGuestId);
   }

   public static String toVimGuestOsId(VirtualMachineModel.GuestOsType guestOsType) {
      // The inverse of toGuestOsType; a null type gives a null id, which leaves the spec's guest
      // id unset.
      return guestOsType == null ? null : guestOsType.name();
   }

   //----------------------------------------------------------------------------------------------
   // Storage profiles
   //----------------------------------------------------------------------------------------------

   public static ProfileSpec newDefinedProfileSpec(String profileId) {
      DefinedProfileSpec profile = new DefinedProfileSpecImpl();
      profile.setProfileId(profileId);
      return profile;
   }

   /**
    * @return the storage profile of the VM home, or an empty string if it has none
    */
   public static String getVmHomeStorageProfile(ProfileConfigInfo profileInfo) {
      // A null profile info means no VM home profile, so the result is "".
      if (profileInfo == null) {
         return "";
      }
      return firstProfile(profileInfo.getProfile());
   }

   /**
    * @return the storage profile of the disk, or an empty string if it has none
    */
   public static String getVmDiskStorageProfile(ProfileConfigInfo profileInfo, int diskKey) {
      // Searches the device profiles in order for the disk's key; the first match wins, and no
      // match or no list gives "".
      if (profileInfo != null && profileInfo.getDeviceProfile() != null) {
         for (ProfileConfigInfo.DeviceProfileInfo deviceProfile : profileInfo.getDeviceProfile()) {
            if (deviceProfile.getKey() == diskKey) {
               return firstProfile(deviceProfile.getProfile());
            }
         }
      }
      return "";
   }

   private static String firstProfile(String[] profiles) {
      // Only the first profile id is used; a null or empty array gives "".
      return profiles == null || profiles.length == 0 ? "" : profiles[0];
   }

   //----------------------------------------------------------------------------------------------
   // Models to VIM config spec
   //----------------------------------------------------------------------------------------------

   /**
    * Creates the config spec of a new VM: its settings and all its devices (the
    * defaults of the config option, the devices of the VM info, and those of
    * the spec). Disk backings and datastores are filled in later.
    *
    * @param vmSpec the VM to create
    * @param vmInfo VIM-only settings of the VM (devices the spec cannot express), may be null
    * @param computeResource the compute resource the VM is created in
    * @param configOption the config option of the compute resource for the VM's hardware version
    */
   public static ConfigSpec createVmConfigSpec(VirtualMachineSpec vmSpec, ConfigInfo vmInfo,
         ManagedObjectReference computeResource, ConfigOption configOption) {
      ConfigSpec configSpec = new ConfigSpecImpl();

      VirtualMachineModel vm = vmSpec.getVm();
      configSpec.setName(vm.getName());
      configSpec.setAnnotation(vm.getDescription());
      // The guest id is kept because createDeviceSpecs needs it to choose the default NIC type.
      String guestId = toVimGuestOsId(vm.getOperatingSystemType());
      configSpec.setGuestId(guestId);

      // The version is set only when the spec names one; a version getHwVersion does not know
      // gives null.
      if (vmSpec.getPlatformSettings() != null && vmSpec.getPlatformSettings().getHwVersion() != null) {
         configSpec.setVersion(getHwVersion(vmSpec.getPlatformSettings().getHwVersion()));
      }
      if (vmSpec.getBios() != null) {
         configSpec.setUuid(vmSpec.getBios().getUuid());
      }
      // fillCompute does nothing when the compute model is null, leaving those spec fields unset.
      fillCompute(configSpec, vmSpec.getVmCompute());

      VmExtraSettingsModel extraSettings = vmSpec.getExtraSettings();
      // Each extra-config entry becomes one key/value OptionValue; the array follows the map's
      // iteration order.
      if (extraSettings != null && extraSettings.getExtraConfig() != null) {
         List<OptionValue> extraConfig = new ArrayList<>();
         for (Map.Entry<String, String> entry : extraSettings.getExtraConfig().entrySet()) {
            OptionValue option = new OptionValueImpl();
            option.setKey(entry.getKey());
            option.setValue(entry.getValue());
            extraConfig.add(option);
         }
         configSpec.setExtraConfig(extraConfig.toArray(new OptionValue[0]));
      }

      configSpec.setVAppConfig(CustomizationUtils.createVmConfigSpec(
            vmSpec.getCustomizationSettings(), null));

      VmStorageModel storage = vmSpec.getVmStorage();
      // Only the VM home profile is set here, and only for a non-blank id.
      if (storage != null && StringUtils.isNotBlank(storage.getStorageProfileId())) {
         configSpec.setVmProfile(new ProfileSpec[] { newDefinedProfileSpec(storage.getStorageProfileId()) });
      }

      // The device list is built last because it needs the guest id and the config option.
      configSpec.setDeviceChange(createDeviceSpecs(vmSpec, vmInfo, computeResource, configOption,
            guestId).toArray(new VirtualDeviceSpec[0]));
      logger.debug("Created config spec for VM {0}: {1}", vm.getName(), configSpec);
      return configSpec;
   }

   private static List<VirtualDeviceSpec> createDeviceSpecs(VirtualMachineSpec vmSpec,
         ConfigInfo vmInfo, ManagedObjectReference computeResource, ConfigOption configOption,
         String guestId) {
      List<VirtualDeviceSpec> deviceSpecs = new ArrayList<>();
      // The default devices' keys are collected so they can be passed to the disk controller and
      // disk builders along with the list built so far.
      Set<Integer> defaultDeviceKeys = new HashSet<>();
      if (configOption.getDefaultDevice() != null) {
         for (VirtualDevice device : configOption.getDefaultDevice()) {
            defaultDeviceKeys.add(device.getKey());
         }
      }
      // Order matters: defaults, then the devices from vmInfo as add specs, then the spec's
      // devices. Each builder receives the list as it stands at that moment, so it sees only the
      // devices added before it.
      deviceSpecs.addAll(HardwareUtil.createDefaultDeviceConfigSpec(configOption.getDefaultDevice()));
      if (vmInfo != null && vmInfo.getHardware() != null && vmInfo.getHardware().getDevice() != null) {
         for (VirtualDevice device : vmInfo.getHardware().getDevice()) {
            deviceSpecs.add(HardwareUtil.createDeviceConfigAddSpec(device));
         }
      }

      // Controllers are added before disks, so the list the disk builder gets already holds the
      // new controllers.
      VmStorageModel storage = vmSpec.getVmStorage();
      if (storage != null && storage.getDiskControllers() != null) {
         deviceSpecs.addAll(DiskUtil.createControllerDeviceSpec(storage.getDiskControllers(),
               deviceSpecs, defaultDeviceKeys));
      }
      if (storage != null && storage.getDisks() != null) {
         deviceSpecs.addAll(DiskUtil.createDiskDeviceSpec(storage.getDisks(), deviceSpecs,
               defaultDeviceKeys));
      }
      deviceSpecs.addAll(HardwareUtil.createCdRomAndControllerDeviceConfigSpec(vmSpec.getCdroms(),
            deviceSpecs));
      deviceSpecs.addAll(HardwareUtil.createFloppyDeviceConfigSpec(vmSpec.getFloppies(),
            deviceSpecs));
      deviceSpecs.addAll(HardwareUtil.createVideoAndControllerDeviceConfigSpec(
            vmSpec.getVideoCard(), deviceSpecs));
      deviceSpecs.addAll(HardwareUtil.createSoundAndControllerDeviceConfigSpec(
            vmSpec.getSoundCard(), deviceSpecs));
      // The port handlers are built with the current list, so they see every device added above.
      deviceSpecs.addAll(new SerialPortHandler(deviceSpecs)
            .getSerialPortDeviceSpecsForAdd(vmSpec.getSerialPorts()));
      deviceSpecs.addAll(new ParallelPortHandler(deviceSpecs)
            .getParallelPortSpecsForAdd(vmSpec.getParallelPorts()));
      // USB controllers go in before USB devices so the device builder gets them in its list.
      deviceSpecs.addAll(UsbUtil.createUsbControllerConfigSpecs(vmSpec.getUsbControllers(),
            deviceSpecs));
      // vMotion compatible USB devices are added once the host is known
      deviceSpecs.addAll(UsbUtil.createUsbDeviceConfigSpec(
            UsbUtil.getNonVmotionCompatibleUsbDevices(vmSpec.getUsbDevices()), deviceSpecs));

      // NICs are added last, typed by the default ethernet type for the guest id and config
      // option; with no networking model, no NICs are added.
      VmNetworkingModel networking = vmSpec.getVmNetworking();
      if (networking != null) {
         deviceSpecs.addAll(NetworkUtil.createVirtualMachineNicAddSpec(networking.getNics(),
               NetworkUtil.getDefaultEthernetType(guestId, configOption), computeResource));
      }
      return deviceSpecs;
   }

   private static void fillCompute(ConfigSpec configSpec, VmComputeModel compute) {
      if (compute == null) {
         return;
      }
      // intValue() narrows the long count; a value above Integer.MAX_VALUE would wrap around.
      if (isSet(compute.getNumCpus())) {
         configSpec.setNumCPUs(compute.getNumCpus().intValue());
      }
      if (isSet(compute.getNumCoresPerSocket())) {
         configSpec.setNumCoresPerSocket(compute.getNumCoresPerSocket().intValue());
      }
      if (isSet(compute.getMemory())) {
         // Memory is passed through as the model's MB value without narrowing.
         configSpec.setMemoryMB(compute.getMemory());
      }
      // These flags are copied as they are, null included, with no isSet check.
      configSpec.setCpuHotAddEnabled(compute.getCpuHotAddEnabled());
      configSpec.setCpuHotRemoveEnabled(compute.getCpuHotRemoveEnabled());
      configSpec.setMemoryHotAddEnabled(compute.getMemoryHotAddEnabled());
      configSpec.setNestedHVEnabled(compute.getNestedHardwareVirtualization());
      configSpec.setVirtualICH7MPresent(compute.getVirtualICH7mPresent());
      configSpec.setVirtualSMCPresent(compute.getVirtualSMCPresent());
      // Lower-cased to the VIM form, e.g. "EFI" becomes "efi"; blank firmware leaves the spec's
      // firmware unset.
      if (StringUtils.isNotBlank(compute.getFirmware())) {
         configSpec.setFirmware(compute.getFirmware().toLowerCase(Locale.ROOT));
      }

      // A spec allocation is created only when the model carries one.
      CpuResourceAllocation cpu = compute.getCpuResourceAllocation();
      if (cpu != null) {
         configSpec.setCpuAllocation(toAllocationInfo(cpu.getReservation(), cpu.getLimit(),
               cpu.getShares()));
      }
      MemoryResourceAllocation memory = compute.getMemoryResourceAllocation();
      if (memory != null) {
         configSpec.setMemoryAllocation(toAllocationInfo(memory.getReservation(),
               memory.getLimit(), memory.getShares()));
      }
   }

   private static ResourceAllocationInfo toAllocationInfo(Long reservation, Long limit,
         com.vmware.vcenter.vdcs.SharesInfo shares) {
      ResourceAllocationInfo allocation = new ResourceAllocationInfoImpl();
      // An unset reservation (null or -1) is left out, but a limit is only skipped when null, so a
      // -1 limit is passed on.
      if (isSet(reservation)) {
         allocation.setReservation(reservation);
      }
      if (limit != null) {
         allocation.setLimit(limit);
      }
      if (shares != null) {
         SharesInfo vimShares = new SharesInfoImpl();
         vimShares.setLevel(toVimSharesLevel(shares.getLevel()));
         // The share count is optional; without it only the level is set.
         if (shares.getShares() != null) {
            vimShares.setShares(shares.getShares().intValue());
         }
         allocation.setShares(vimShares);
      }
      return allocation;
   }

   private static SharesInfo.Level toVimSharesLevel(
         com.vmware.vcenter.vdcs.SharesInfo.SharesLevel level) {
      // Any level without a case raises a vAPI InvalidArgument error instead of returning a
      // default.
      switch (level.getEnumValue()) {
         case LOW:
            return SharesInfo.Level.low;
         case NORMAL:
            return SharesInfo.Level.normal;
         case HIGH:
            return SharesInfo.Level.high;
         case CUSTOM:
            return SharesInfo.Level.custom;
         default:
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.unknown_allocation_shares_level, level);
      }
   }

   private static com.vmware.vcenter.vdcs.SharesInfo toSharesModel(SharesInfo vimShares) {
      // Null VIM shares give a null model; shares with no level give a model holding only the
      // count.
      if (vimShares == null) {
         return null;
      }
      com.vmware.vcenter.vdcs.SharesInfo shares = new com.vmware.vcenter.vdcs.SharesInfo();
      shares.setShares(toLong(vimShares.getShares()));
      if (vimShares.getLevel() == null) {
         return shares;
      }
      // The switch runs only for a non-null level, after the count has already been copied.
      switch (vimShares.getLevel()) {
         case low:
            shares.setLevel(com.vmware.vcenter.vdcs.SharesInfo.SharesLevel.LOW);
            break;
         case normal:
            shares.setLevel(com.vmware.vcenter.vdcs.SharesInfo.SharesLevel.NORMAL);
            break;
         case high:
            shares.setLevel(com.vmware.vcenter.vdcs.SharesInfo.SharesLevel.HIGH);
            break;
         case custom:
            shares.setLevel(com.vmware.vcenter.vdcs.SharesInfo.SharesLevel.CUSTOM);
            break;
         default:
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.unknown_vim_allocation_shares_level, vimShares.getLevel());
      }
      return shares;
   }

   /** Unset numbers of the spec are null or -1. */
   private static boolean isSet(Long value) {
      // value is unboxed for the -1 comparison, so this compares numbers, not references.
      return value != null && value != -1;
   }

   private static Long toLong(Number value) {
      // Null stays null, and any Number is widened to its long value.
      return value == null ? null : value.longValue();
   }
}
