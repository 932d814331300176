// Stand-in for vCenter's EnvironmentBrowser: the VM hardware versions and config options the hosts' ESX builds support.
package com.vmware.vcenter.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.vmware.vim.binding.impl.vim.DescriptionImpl;
import com.vmware.vim.binding.impl.vim.option.IntOptionImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualIDEControllerImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualPCIControllerImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualSIOControllerImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualVideoCardImpl;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;

/**
 * Answers the environment browser's two queries from fixed tables: descriptors lists each hardware
 * version in VMX_VERSIONS with the hosts of the browser's compute resource that support it, and
 * configOption builds one version's option from GUESTS, version-gated hardware limits and a fixed
 * set of default devices. A host's newest version comes from its product version string, read as
 * major*100 + minor*10 + patch, so "7.0.2" gives 702 and vmx-19. Unlike vCenter, which lists many
 * more guest operating systems, this stub offers only the seven in GUESTS. Every ESX version below
 * 6.0 maps to vmx-10 here, although ESXi 5.0 and 5.1 stop at vmx-08 and vmx-09.
 */
final class EnvBrowser {

   /** The VM hardware versions that ESX knows, oldest first. */
   private static final int[] VMX_VERSIONS = { 4, 7, 8, 9, 10, 11, 13, 14, 15, 17, 18, 19, 20, 21 };

   /** Guest OS: id, full name, recommended memory (MB), recommended disk controller, recommended NIC, Windows. */
   private static final Object[][] GUESTS = {
      { "otherGuest", "Other (32-bit)", 256, "VirtualLsiLogicController", "VirtualE1000", false },
      { "otherGuest64", "Other (64-bit)", 256, "VirtualLsiLogicController", "VirtualE1000", false },
      { "other3xLinux64Guest", "Other 3.x or later Linux (64-bit)", 1024, "ParaVirtualSCSIController", "VirtualVmxnet3", false },
      { "ubuntu64Guest", "Ubuntu Linux (64-bit)", 2048, "ParaVirtualSCSIController", "VirtualVmxnet3", false },
      { "rhel8_64Guest", "Red Hat Enterprise Linux 8 (64-bit)", 2048, "ParaVirtualSCSIController", "VirtualVmxnet3", false },
      { "windows9_64Guest", "Microsoft Windows 10 (64-bit)", 4096, "VirtualLsiLogicSASController", "VirtualE1000e", true },
      { "windows2019srv_64Guest", "Microsoft Windows Server 2019 (64-bit)", 4096, "VirtualLsiLogicSASController", "VirtualE1000e", true },
   };

   private final Server server;

   EnvBrowser(Server server) {
      this.server = server;
   }

   /** The newest VM hardware version an ESX version supports. */
   static int maxVmx(String esxVersion) {
      int[] v = Arrays.stream((esxVersion + ".0.0").split("\\.")).limit(3).mapToInt(Integer::parseInt).toArray();
      int version = v[0] * 100 + v[1] * 10 + v[2];
      return version >= 802 ? 21 : version >= 800 ? 20 : version >= 702 ? 19 : version >= 701 ? 18
            : version >= 700 ? 17 : version >= 670 ? 15 : version >= 650 ? 13 : version >= 600 ? 11 : 10;
   }

   private List<Mo> hosts(Mo browser) {
      List<Mo> hosts = new ArrayList<>();
      for (ManagedObjectReference ref : server.inv.get(browser.ref("compute")).refs("host")) {
         hosts.add(server.inv.get(ref));
      }
      return hosts;
   }

   static String guestFullName(String guestId) {
      return Arrays.stream(GUESTS).filter(g -> g[0].equals(guestId)).map(g -> (String) g[1]).findFirst().orElse(guestId);
   }

   static int maxVmx(Mo host) {
      return maxVmx((String) Retriever.read(host, "summary.config.product.version"));
   }

   ConfigOptionDescriptor[] descriptors(Mo browser) {
      List<ConfigOptionDescriptor> result = new ArrayList<>();
      List<Mo> hosts = hosts(browser);
      int newest = hosts.stream().mapToInt(EnvBrowser::maxVmx).min().orElse(VMX_VERSIONS[0]);
      for (int vmx : VMX_VERSIONS) {
         ManagedObjectReference[] supporting = hosts.stream().filter(h -> maxVmx(h) >= vmx).map(h -> h.ref)
               .toArray(ManagedObjectReference[]::new);
         if (supporting.length > 0) {
            Data.OptionDescriptor descriptor = new Data.OptionDescriptor();
            descriptor.setKey("vmx-" + String.format("%02d", vmx));
            descriptor._set("description", "ESXi compatible hardware version " + vmx);
            descriptor.setHost(supporting);
            descriptor._set("createSupported", true);
            descriptor._set("defaultConfigOption", vmx == newest);
            descriptor._set("runSupported", true);
            descriptor._set("upgradeSupported", true);
            result.add(descriptor);
         }
      }
      return result.toArray(new ConfigOptionDescriptor[0]);
   }

   /** queryConfigOption: the option of a hardware version (the default one for a null key) on a host. */
   ConfigOption configOption(Mo browser, String key, ManagedObjectReference hostRef) {
      List<Mo> hosts = hosts(browser);
      if (hostRef != null) {
         Mo host = server.inv.get(hostRef);
         if (!hosts.contains(host)) {
            throw Imports.invalidArgument("host", "Host " + host.name() + " is not part of this compute resource");
         }
         hosts = List.of(host);
      }
      int max = hosts.stream().mapToInt(EnvBrowser::maxVmx).min().orElse(VMX_VERSIONS[0]);
      int vmx;
      if (key == null) {
         vmx = max;
      } else {
         vmx = key.matches("vmx-\\d+") ? Integer.parseInt(key.substring(4)) : -1;
         if (Arrays.stream(VMX_VERSIONS).noneMatch(v -> v == vmx) || vmx > max) {
            throw Imports.invalidArgument("key", "Unsupported configuration option key '" + key + "'");
         }
      }
      Data.Option option = new Data.Option();
      option._set("version", "vmx-" + String.format("%02d", vmx));
      option._set("description", "Hardware version " + vmx);
      option.setGuestOSDescriptor(Arrays.stream(GUESTS).map(g -> guest(g, vmx)).toArray(GuestOsDescriptor[]::new));
      option.setHardwareOptions(hardwareOption(vmx));
      option.setDefaultDevice(defaultDevices());
      return option;
   }

   private static GuestOsDescriptor guest(Object[] g, int vmx) {
      boolean windows = (Boolean) g[5];
      Data.GuestOs guest = new Data.GuestOs();
      guest.setId((String) g[0]);
      guest.setFullName((String) g[1]);
      guest.setSupportedMaxCPUs(vmx >= 17 ? 768 : vmx >= 15 ? 256 : vmx >= 11 ? 128 : 64);
      guest.setNumSupportedCoresPerSocket(vmx >= 20 ? 64 : 32);
      guest.setSupportedMinMemMB(4);
      guest.setSupportedMaxMemMB(vmx >= 17 ? 25165824 : 6291456);
      guest.setRecommendedMemMB((Integer) g[2]);
      guest.setNumSupportedFloppyDevices(windows ? 2 : 1);
      List<String> controllers = new ArrayList<>(List.of("VirtualIDEController", "VirtualBusLogicController",
            "VirtualLsiLogicController", "VirtualLsiLogicSASController", "ParaVirtualSCSIController"));
      if (vmx >= 10) {
         controllers.add("VirtualAHCIController");
      }
      if (vmx >= 13) {
         controllers.add("VirtualNVMEController");
      }
      guest.setSupportedDiskControllerList(typeNames(controllers));
      guest.setRecommendedDiskController(new TypeNameImpl((String) g[3]));
      guest.setRecommendedCdromController(new TypeNameImpl(windows && vmx >= 10 ? "VirtualAHCIController" : "VirtualIDEController"));
      guest.setRecommendedUSBController(new TypeNameImpl(vmx >= 8 ? "VirtualUSBXHCIController" : "VirtualUSBController"));
      List<String> nics = new ArrayList<>(List.of("VirtualE1000", "VirtualE1000e", "VirtualPCNet32", "VirtualVmxnet3"));
      if (vmx >= 13 && !windows) {
         nics.add("VirtualVmxnet3Vrdma");
      }
      guest.setSupportedEthernetCard(typeNames(nics));
      guest.setRecommendedEthernetCard(new TypeNameImpl((String) g[4]));
      guest.setVbsSupported(bool(windows && vmx >= 14));
      return guest;
   }

   private static Data.HardwareOption hardwareOption(int vmx) {
      TypeName disk = new TypeNameImpl("VirtualDiskOption");
      TypeName cdrom = new TypeNameImpl("VirtualCdromOption");
      Data.IdeOption ide = new Data.IdeOption();
      ide.setDevices(range(0, 2));
      ide.setNumIDEDisks(range(0, 2));
      ide.setNumIDECdroms(range(0, 2));
      Data.PciOption pci = new Data.PciOption();
      pci.setNumSCSIControllers(range(0, 4));
      pci.setNumSATAControllers(range(0, vmx >= 10 ? 4 : 0));
      pci.setNumNVMEControllers(range(0, vmx >= 13 ? 4 : 0));
      Data.ScsiOption scsi = new Data.ScsiOption();
      scsi.setDevices(range(0, 15));
      scsi.setSupportedDevice(new TypeName[] { disk, cdrom });
      scsi.setScsiCtlrUnitNumber(7);
      Data.DiskBackingOption flat = new Data.DiskBackingOption();
      flat.setThinProvisioned(bool(true));
      flat.setEagerlyScrub(bool(true));
      flat.setSplit(bool(false));
      Data.DiskOption diskOption = new Data.DiskOption();
      diskOption.setBackingOption(new VirtualDeviceOption.BackingOption[] { flat });
      List<VirtualDeviceOption> options = new ArrayList<>(List.of(ide, pci, scsi, diskOption, new Data.CdromOption()));
      if (vmx >= 10) {
         Data.SataOption sata = new Data.SataOption();
         sata.setDevices(range(0, 30));
         sata.setSupportedDevice(new TypeName[] { disk, cdrom });
         options.add(sata);
      }
      if (vmx >= 13) {
         Data.NvmeOption nvme = new Data.NvmeOption();
         nvme.setDevices(range(0, vmx >= 20 ? 64 : 15));
         nvme.setSupportedDevice(new TypeName[] { disk });
         options.add(nvme);
      }
      Data.HardwareOption hardware = new Data.HardwareOption();
      hardware.setNumIDEControllers(range(2, 2));
      hardware.setNumNVDIMMControllers(range(0, vmx >= 14 ? 1 : 0));
      hardware.setVirtualDeviceOption(options.toArray(new VirtualDeviceOption[0]));
      hardware._set("hwVersion", vmx);
      return hardware;
   }

   /** The devices every new VM gets: PCI, IDE, PS/2 and SIO controllers, keyboard, pointing device, video card, VMCI. */
   private static VirtualDevice[] defaultDevices() {
      List<VirtualDevice> devices = new ArrayList<>();
      devices.add(device(new VirtualPCIControllerImpl(), 100, "PCI controller 0"));
      devices.add(device(new VirtualIDEControllerImpl(), 200, "IDE 0"));
      devices.add(device(new VirtualIDEControllerImpl(), 201, "IDE 1"));
      devices.add(device(new VirtualDeviceImpl(), 300, "PS2 controller 0"));
      devices.add(device(new VirtualSIOControllerImpl(), 400, "SIO controller 0"));
      devices.add(device(new VirtualVideoCardImpl(), 500, "Video card"));
      devices.add(device(new VirtualDeviceImpl(), 600, "Keyboard"));
      devices.add(device(new VirtualDeviceImpl(), 700, "Pointing device"));
      devices.add(device(new VirtualDeviceImpl(), 12000, "VMCI device"));
      ((VirtualIDEControllerImpl) devices.get(2)).setBusNumber(1);
      return devices.toArray(new VirtualDevice[0]);
   }

   private static VirtualDevice device(VirtualDevice device, int key, String label) {
      device.setKey(key);
      device.setDeviceInfo(new DescriptionImpl(label, label));
      return device;
   }

   private static IntOptionImpl range(int min, int max) {
      return new IntOptionImpl(false, min, max, min);
   }

   private static Data.Bool bool(boolean supported) {
      Data.Bool option = new Data.Bool();
      option.setSupported(supported);
      return option;
   }

   private static TypeName[] typeNames(List<String> names) {
      return names.stream().map(TypeNameImpl::new).toArray(TypeName[]::new);
   }
}
