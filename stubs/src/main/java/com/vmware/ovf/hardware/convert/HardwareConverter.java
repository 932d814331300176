// Stand-in for the OVF library's com.vmware.ovf.hardware.convert.HardwareConverter: RASD Items into the device model.
package com.vmware.ovf.hardware.convert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.vmware.ovf.OvfError;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.OvfMessage;
import com.vmware.ovf.handler.ovf11.DeploymentOptionSectionElement;
import com.vmware.ovf.handler.ovf11.DiskSectionElement;
import com.vmware.ovf.handler.ovf11.DiskSectionElement.DiskElement;
import com.vmware.ovf.handler.ovf11.OperatingSystemSectionElement;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement;
import com.vmware.ovf.handler.rasd.ItemElement;
import com.vmware.ovf.handler.vmw.StorageGroupSectionElement;
import com.vmware.ovf.handler.vmw.StorageSectionElement;
import com.vmware.ovf.hardware.DiskControllerSubType;
import com.vmware.ovf.hardware.DiskControllerType;
import com.vmware.ovf.hardware.DriveSubType;
import com.vmware.ovf.hardware.DriveType;
import com.vmware.ovf.hardware.FloppyType;
import com.vmware.ovf.hardware.HardwareVersion;
import com.vmware.ovf.hardware.NetworkAdapterType;
import com.vmware.ovf.hardware.SoundCardType;
import com.vmware.ovf.hardware.config.HardwareConfiguration;
import com.vmware.ovf.hardware.config.HardwareVersionProvider;
import com.vmware.ovf.hardware.config.LenientHardwareVersionProvider;
import com.vmware.ovf.hardware.model.Allocation;
import com.vmware.ovf.hardware.model.Cpu;
import com.vmware.ovf.hardware.model.Disk;
import com.vmware.ovf.hardware.model.DiskController;
import com.vmware.ovf.hardware.model.DiskDynamicInfo;
import com.vmware.ovf.hardware.model.Drive;
import com.vmware.ovf.hardware.model.Floppy;
import com.vmware.ovf.hardware.model.Hardware;
import com.vmware.ovf.hardware.model.HardwareBase;
import com.vmware.ovf.hardware.model.Image;
import com.vmware.ovf.hardware.model.Memory;
import com.vmware.ovf.hardware.model.NetworkAdapter;
import com.vmware.ovf.hardware.model.ParallelPort;
import com.vmware.ovf.hardware.model.SerialPort;
import com.vmware.ovf.hardware.model.SharesLevel;
import com.vmware.ovf.hardware.model.SoundCard;
import com.vmware.ovf.hardware.model.USBController;
import com.vmware.ovf.hardware.model.VideoCard;
import com.vmware.ovf.hardware.select.HardwareSectionSelector;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.os.OperatingSystemSectionUtils;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeElement.References.FileElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.VirtualSystemElement;

public final class HardwareConverter {
   // DMTF CIM ResourceType values
   static final int CPU = 3;
   static final int MEMORY = 4;
   static final int IDE = 5;
   static final int SCSI = 6;
   static final int NIC = 10;
   static final int FLOPPY = 14;
   static final int CD = 15;
   static final int DVD = 16;
   static final int DISK = 17;
   static final int OTHER_STORAGE = 20;
   static final int SERIAL = 21;
   static final int PARALLEL = 22;
   static final int USB = 23;
   static final int VIDEO = 24;
   static final int OTHER = 1;

   static final String NVME_SUBTYPE = "vmware.nvme.controller";
   static final Map<DriveSubType, String> DRIVE_SUBTYPES = new EnumMap<>(DriveSubType.class);
   static final Map<FloppyType, String> FLOPPY_SUBTYPES = new EnumMap<>(FloppyType.class);
   static final Map<SoundCardType, String> SOUND_SUBTYPES = new EnumMap<>(SoundCardType.class);
   static {
      DRIVE_SUBTYPES.put(DriveSubType.ISO, "vmware.cdrom.iso");
      DRIVE_SUBTYPES.put(DriveSubType.ATAPI, "vmware.cdrom.atapi");
      DRIVE_SUBTYPES.put(DriveSubType.REMOTE_ATAPI, "vmware.cdrom.remoteatapi");
      DRIVE_SUBTYPES.put(DriveSubType.PASSTHROUGH, "vmware.cdrom.passthrough");
      DRIVE_SUBTYPES.put(DriveSubType.REMOTE_PASSTHROUGH, "vmware.cdrom.remotepassthrough");
      FLOPPY_SUBTYPES.put(FloppyType.DEVICE, "vmware.floppy.device");
      FLOPPY_SUBTYPES.put(FloppyType.IMAGE, "vmware.floppy.image");
      FLOPPY_SUBTYPES.put(FloppyType.REMOTE_DEVICE, "vmware.floppy.remotedevice");
      SOUND_SUBTYPES.put(SoundCardType.ENSONIQ, "vmware.soundcard.ensoniq1371");
      SOUND_SUBTYPES.put(SoundCardType.HDAUDIO, "vmware.soundcard.hdaudio");
      SOUND_SUBTYPES.put(SoundCardType.SOUNDBLASTER, "vmware.soundcard.sb16");
   }

   private HardwareConverter() {
   }

   public static HardwareConverterResult parseHardwareSection(HardwareConverterInput input, HardwareConverterContext ctx) {
      return new Run(input, ctx).run();
   }

   static <K> K inverse(Map<K, String> map, String value) {
      for (Map.Entry<K, String> e : map.entrySet()) {
         if (e.getValue().equalsIgnoreCase(value == null ? "" : value.trim())) {
            return e.getKey();
         }
      }
      return null;
   }

   /** The value of a vmw:Config child of an Item, or null. */
   static String itemConfig(ItemElement item, String key) {
      for (XNode c : item.getNode().kids("Config")) {
         if (key.equals(c.vmw("key"))) {
            return c.vmw("value");
         }
      }
      return null;
   }

   private static final class Run {
      private final HardwareConverterResult result = new HardwareConverterResult();
      private final Hardware hw = new Hardware();
      private final Map<String, DiskController> controllers = new HashMap<>();
      private final EnvelopeElement envelope;
      private final VirtualSystemElement vs;
      private final VirtualHardwareSectionElement section;
      private final String configuration;
      private final HardwareConverterContext ctx;
      private HardwareConfiguration cfg;

      Run(HardwareConverterInput input, HardwareConverterContext ctx) {
         this.ctx = ctx;
         this.envelope = ctx.getEnvelope();
         this.vs = input.getVirtualSystem();
         this.section = input.getSection();
         String conf = input.getConfiguration();
         if (conf == null || conf.isEmpty()) {
            DeploymentOptionSectionElement d = EnvelopeUtils.getSection(envelope, DeploymentOptionSectionElement.class);
            conf = d == null || d.getDefaultConfigurationId() == null ? "" : d.getDefaultConfigurationId();
         }
         this.configuration = conf;
      }

      private OvfIssue issue(ItemElement at, OvfMessage message, Object... args) {
         return new OvfIssue(OvfError.VALIDATION_ERROR, message, args).at(at.getLocation());
      }

      private HardwareVersion chooseVersion() {
         HardwareVersionProvider provider = ctx.getVersionProvider();
         HardwareVersion best = null;
         HardwareVersion known = null;
         for (String name : HardwareSectionSelector.getVersionNames(section)) {
            HardwareVersion v = HardwareVersion.getByName(name);
            if (v == null) {
               continue;
            }
            if (known == null || v.getNumber() > known.getNumber()) {
               known = v;
            }
            if (provider.getSupportedVersions().contains(v) && (best == null || v.getNumber() > best.getNumber())) {
               best = v;
            }
         }
         if (best == null) {
            best = known != null ? known : provider.getDefaultVersion();
         }
         return best != null ? best : LenientHardwareVersionProvider.getInstance().getDefaultVersion();
      }

      HardwareConverterResult run() {
         HardwareVersion version = chooseVersion();
         hw.setHardwareVersion(version);
         String osId = OperatingSystemSectionUtils.getOsId(
               EnvelopeUtils.getSection(vs, OperatingSystemSectionElement.class));
         cfg = ctx.getConfigurationProvider().getFor(version, osId == null ? "otherGuest" : osId);
         List<ItemElement> items = new ArrayList<>();
         for (ItemElement item : section.getItems()) {
            if ("normal".equals(item.getBound())
                  && (item.getConfigurations().isEmpty() || item.getConfigurations().contains(configuration))) {
               items.add(item);
            }
         }
         for (ItemElement item : items) {
            int rt = item.getResourceType();
            if (rt == IDE || rt == SCSI || rt == OTHER_STORAGE) {
               controller(item, rt);
            }
         }
         for (ItemElement item : items) {
            device(item);
         }
         storageGroup();
         nvram();
         result.setResult(hw);
         return result;
      }

      private <T extends HardwareBase> T base(T entity, ItemElement item) {
         entity.setInstanceId(item.getInstanceId());
         entity.setElementName(item.get("ElementName"));
         return entity;
      }

      private static Integer optInt(String v) {
         long n = XNode.num(v, Long.MIN_VALUE);
         return n == Long.MIN_VALUE ? null : (int) n;
      }

      private Allocation allocation(ItemElement item) {
         if (item.get("Reservation") == null && item.get("Limit") == null && item.get("Weight") == null) {
            return null;
         }
         Allocation a = new Allocation();
         a.setReservation(optInt(item.get("Reservation")));
         a.setLimit(optInt(item.get("Limit")));
         if (item.get("Weight") != null) {
            a.setSharesLevel(SharesLevel.CUSTOM);
            a.setShares(optInt(item.get("Weight")));
         }
         return a;
      }

      private void controller(ItemElement item, int rt) {
         DiskController c = base(new DiskController(), item);
         String subType = item.get("ResourceSubType") == null ? "" : item.get("ResourceSubType").trim().split("\\s+")[0];
         if (rt == IDE) {
            c.setType(DiskControllerType.IDE);
         } else if (rt == SCSI) {
            c.setType(DiskControllerType.SCSI);
            DiskControllerSubType.ScsiSubType st = null;
            for (DiskControllerSubType.ScsiSubType s : DiskControllerSubType.ScsiSubType.values()) {
               if (s.getRasdName().equalsIgnoreCase(subType)) {
                  st = s;
               }
            }
            c.setSubType(st != null ? st : DiskControllerSubType.ScsiSubType.LSI_LOGIC_PARALLEL);
            if (st == null) {
               result.addWarning(issue(item, OvfMessage.VALUE_ILLEGAL, subType, "ResourceSubType"));
            }
         } else if (NVME_SUBTYPE.equalsIgnoreCase(subType)) {
            c.setType(DiskControllerType.NVME);
         } else if (DiskControllerSubType.SataSubType.AHCI.getRasdName().equalsIgnoreCase(subType)) {
            c.setType(DiskControllerType.SATA);
            c.setSubType(DiskControllerSubType.SataSubType.AHCI);
         } else {
            result.addWarning(issue(item, OvfMessage.UNSUPPORTED_DEVICE, item.getInstanceId(), rt));
            return;
         }
         int count = 0;
         for (DiskController other : hw.getDiskControllers()) {
            if (other.getType() == c.getType()) {
               count++;
            }
         }
         c.setBusNumber((int) XNode.num(item.get("Address"), count));
         c.setPciSlotNumber(optInt(itemConfig(item, "slotInfo.pciSlotNumber")));
         List<DiskControllerSubType> allowed = cfg.getDiskControllerSubTypes(c.getType());
         if (c.getSubType() != null && allowed != null && !allowed.contains(c.getSubType())) {
            result.addError(issue(item, OvfMessage.HARDWARE_LIMIT, "Controller type", subType, hw.getHardwareVersion()));
         }
         Integer max = cfg.getMaximumDiskControllerCount(c.getType());
         if (max != null && count + 1 > max) {
            result.addError(issue(item, OvfMessage.HARDWARE_LIMIT, c.getType() + " controller count", count + 1,
                  hw.getHardwareVersion()));
         }
         hw.getDiskControllers().add(c);
         controllers.put(item.getInstanceId(), c);
      }

      private DiskController parent(ItemElement item) {
         DiskController c = controllers.get(item.get("Parent"));
         if (c == null) {
            result.addError(OvfIssue.createNoSuchControllerIssue(item.get("Parent"), item.getInstanceId())
                  .at(item.getLocation()));
         }
         return c;
      }

      private int unit(ItemElement item, DiskController c) {
         int used = 0;
         for (Disk d : hw.getDisks()) {
            used += d.getDiskController() == c ? 1 : 0;
         }
         for (Drive d : hw.getDrives()) {
            used += d.getDiskController() == c ? 1 : 0;
         }
         return (int) XNode.num(item.get("AddressOnParent"), used);
      }

      private Image fileImage(String fileId) {
         FileElement f = envelope.getReferences().getFile(fileId);
         if (f == null) {
            return null;
         }
         Image image = new Image();
         image.setName(f.getHref());
         image.setSize(f.getSize());
         return image;
      }

      private Image hostFile(ItemElement item) {
         String file = XNode.ref(item.get("HostResource"), "file");
         return file == null ? null : fileImage(file);
      }

      private Boolean connected(ItemElement item) {
         String v = item.get("AutomaticAllocation");
         return v == null ? null : XNode.bool(v, false);
      }

      private DiskElement findDisk(String diskId) {
         for (DiskSectionElement ds : EnvelopeUtils.getSections(envelope, DiskSectionElement.class, true)) {
            DiskElement d = ds.getDisk(diskId);
            if (d != null) {
               return d;
            }
         }
         return null;
      }

      private void disk(ItemElement item) {
         DiskController c = parent(item);
         if (c == null) {
            return;
         }
         Disk disk = base(new Disk(), item);
         disk.setDiskController(c);
         disk.setUnitNumber(unit(item, c));
         String hr = item.get("HostResource") == null ? "" : item.get("HostResource").trim();
         String diskId = XNode.ref(hr, "disk");
         if (diskId != null) {
            DiskElement d = findDisk(diskId);
            if (d == null) {
               result.addError(issue(item, OvfMessage.NO_SUCH_REFERENCE, item.getInstanceId(), hr));
               return;
            }
            if (d.getCapacityProperty() != null) {
               DiskDynamicInfo dyn = new DiskDynamicInfo();
               dyn.setCapacityPropertyKey(d.getCapacityProperty());
               dyn.setAllocationUnit(d.getAllocationUnit());
               disk.setDynamicInfo(dyn);
            } else {
               disk.setCapacity(d.getCapacityInBytes());
            }
            for (DiskElement cur = d; cur != null; cur = cur.getParentRef() == null ? null : findDisk(cur.getParentRef())) {
               Image image = cur.getFileRef() == null ? null : fileImage(cur.getFileRef());
               if (image != null) {
                  disk.getImages().add(image);
               }
            }
         } else {
            Image image = hostFile(item);
            if (image != null) {
               disk.getImages().add(image);
            }
            long q = XNode.num(item.get("VirtualQuantity"), -1);
            disk.setCapacity(q < 0 ? -1 : q * XNode.units(item.get("AllocationUnits")));
         }
         hw.getDisks().add(disk);
      }

      private void device(ItemElement item) {
         int rt = item.getResourceType();
         String subType = item.get("ResourceSubType");
         switch (rt) {
            case IDE:
            case SCSI:
            case OTHER_STORAGE:
               return;
            case CPU: {
               Cpu cpu = base(new Cpu(), item);
               cpu.setCpuNums((int) XNode.num(item.get("VirtualQuantity"), 1));
               cpu.setCoresPerSocket(optInt(item.get("CoresPerSocket")));
               cpu.setAllocation(allocation(item));
               Integer max = cfg.getMaximumNumCpus();
               if (max != null && cpu.getCpuNums() > max) {
                  result.addError(issue(item, OvfMessage.HARDWARE_LIMIT, "CPU count", cpu.getCpuNums(),
                        hw.getHardwareVersion()));
               }
               Integer maxCores = cfg.getMaximumCoresPerSocket();
               if (maxCores != null && cpu.getCoresPerSocket() != null && cpu.getCoresPerSocket() > maxCores) {
                  result.addError(issue(item, OvfMessage.HARDWARE_LIMIT, "Cores per socket", cpu.getCoresPerSocket(),
                        hw.getHardwareVersion()));
               }
               hw.setCpu(cpu);
               return;
            }
            case MEMORY: {
               Memory memory = base(new Memory(), item);
               String units = item.get("AllocationUnits") == null ? "byte * 2^20" : item.get("AllocationUnits");
               long q = XNode.num(item.get("VirtualQuantity"), -1);
               memory.setMemoryMb(q < 0 ? -1 : (int) (q * XNode.units(units) / (1L << 20)));
               memory.setAllocation(allocation(item));
               Integer min = cfg.getMinimumMemoryMb();
               Integer max = cfg.getMaximumMemoryMb();
               if (min != null && memory.getMemoryMb() < min || max != null && memory.getMemoryMb() > max) {
                  result.addError(issue(item, OvfMessage.HARDWARE_LIMIT, "Memory size (MB)", memory.getMemoryMb(),
                        hw.getHardwareVersion()));
               }
               hw.setMemory(memory);
               return;
            }
            case DISK:
               disk(item);
               return;
            case CD:
            case DVD: {
               DiskController c = parent(item);
               if (c == null) {
                  return;
               }
               Drive drive = base(new Drive(), item);
               drive.setType(rt == CD ? DriveType.CD : DriveType.DVD);
               drive.setDiskController(c);
               drive.setUnitNumber(unit(item, c));
               drive.setSubType(inverse(DRIVE_SUBTYPES, subType));
               drive.setImage(hostFile(item));
               drive.setStartConnected(connected(item));
               hw.getDrives().add(drive);
               return;
            }
            case FLOPPY: {
               Floppy floppy = base(new Floppy(), item);
               floppy.setBusNumber((int) XNode.num(item.get("AddressOnParent"), hw.getFloppies().size()));
               floppy.setImage(hostFile(item));
               FloppyType type = inverse(FLOPPY_SUBTYPES, subType);
               floppy.setType(type != null ? type : floppy.getImage() != null ? FloppyType.IMAGE : FloppyType.DEVICE);
               floppy.setStartConnected(connected(item));
               hw.getFloppies().add(floppy);
               Integer max = cfg.getMaximumFloppyCount();
               if (max != null && hw.getFloppies().size() > max) {
                  result.addError(issue(item, OvfMessage.HARDWARE_LIMIT, "Floppy count", hw.getFloppies().size(),
                        hw.getHardwareVersion()));
               }
               return;
            }
            case NIC: {
               NetworkAdapter nic = base(new NetworkAdapter(), item);
               nic.setOrdinal(hw.getNetworkAdapters().size());
               NetworkAdapterType type = NetworkAdapterType.fromRasd(subType);
               if (type == null) {
                  result.addWarning(issue(item, OvfMessage.VALUE_ILLEGAL, subType, "ResourceSubType"));
                  type = NetworkAdapterType.E1000;
               }
               nic.setType(type);
               List<NetworkAdapterType> allowed = cfg.getNetworkAdapterTypes();
               if (allowed != null && !allowed.contains(type)) {
                  result.addError(issue(item, OvfMessage.HARDWARE_LIMIT, "Network adapter type", type,
                        hw.getHardwareVersion()));
               }
               nic.setNetworkName(item.get("Connection"));
               nic.setStartConnected(connected(item));
               nic.setMacAddress(item.get("Address"));
               nic.setPciSlotNumber(optInt(itemConfig(item, "slotInfo.pciSlotNumber")));
               String guest = itemConfig(item, "connectable.allowGuestControl");
               nic.setAllowGuestControl(guest == null ? null : Boolean.valueOf(guest));
               String wol = itemConfig(item, "wakeOnLanEnabled");
               nic.setWakeOnLanEnabled(wol == null ? null : Boolean.valueOf(wol));
               hw.getNetworkAdapters().add(nic);
               return;
            }
            case USB: {
               USBController usb = base(new USBController(), item);
               usb.setType(RasdToUSBControllerType.fromRasd(subType));
               usb.setPciSlotNumber(optInt(itemConfig(item, "slotInfo.pciSlotNumber")));
               usb.setEhciPciSlotNumber(optInt(itemConfig(item, "slotInfo.ehciPciSlotNumber")));
               hw.getUSBControllers().add(usb);
               return;
            }
            case VIDEO: {
               VideoCard video = base(new VideoCard(), item);
               String v3d = itemConfig(item, "enable3DSupport");
               video.setEnable3d(v3d == null ? null : Boolean.valueOf(v3d));
               video.setGraphicsMemorySizeInKB(optInt(itemConfig(item, "graphicsMemorySizeInKB")));
               video.setVideoRamSizeInKB(optInt(itemConfig(item, "videoRamSizeInKB")));
               video.setNumDisplays(optInt(itemConfig(item, "numDisplays")));
               String auto = itemConfig(item, "useAutoDetect");
               video.setUseAutoDetect(auto == null ? null : Boolean.valueOf(auto));
               hw.getVideoCards().add(video);
               return;
            }
            case SERIAL: {
               SerialPort port = base(new SerialPort(), item);
               port.setUnitNumber(hw.getSerialPorts().size());
               port.setStartConnected(connected(item));
               String yield = itemConfig(item, "yieldOnPoll");
               port.setYieldOnPoll(yield == null ? null : Boolean.valueOf(yield));
               hw.getSerialPorts().add(port);
               return;
            }
            case PARALLEL: {
               ParallelPort port = base(new ParallelPort(), item);
               port.setUnitNumber(hw.getParallelPorts().size());
               port.setStartConnected(connected(item));
               hw.getParallelPorts().add(port);
               return;
            }
            default:
         }
         SoundCardType sound = inverse(SOUND_SUBTYPES, subType);
         if (rt == OTHER && sound != null) {
            SoundCard card = base(new SoundCard(), item);
            card.setType(sound);
            card.setPciSlotNumber(optInt(itemConfig(item, "slotInfo.pciSlotNumber")));
            hw.getSoundCards().add(card);
         } else {
            result.addWarning(issue(item, OvfMessage.UNSUPPORTED_DEVICE, item.getInstanceId(), rt));
         }
      }

      /** vmw:StorageSection on the system names a vmw:StorageGroupSection of the envelope. */
      private void storageGroup() {
         StorageSectionElement storage = EnvelopeUtils.getSection(vs, StorageSectionElement.class);
         if (storage == null) {
            return;
         }
         Collection<StorageGroupSectionElement> groups = EnvelopeUtils.getSections(envelope,
               StorageGroupSectionElement.class, false);
         for (StorageGroupSectionElement g : groups) {
            if (g.getId() != null && g.getId().equals(storage.getGroup())) {
               hw.setStorageGroupName(g.getName());
            }
         }
      }

      /** vmw:ExtraConfig nvram = ovf:/file/<id>. */
      private void nvram() {
         for (VirtualHardwareSectionElement.ExtraConfigElement e : section.getExtraConfig()) {
            if ("nvram".equals(e.getKey()) && XNode.ref(e.getValue(), "file") != null) {
               hw.setNvram(fileImage(XNode.ref(e.getValue(), "file")));
            }
         }
      }
   }
}
