// Stand-in for the OVF library's com.vmware.ovf.hardware.convert.HardwareSectionCreator: the device model into RASD Items.
package com.vmware.ovf.hardware.convert;

import static com.vmware.ovf.hardware.convert.HardwareConverter.CD;
import static com.vmware.ovf.hardware.convert.HardwareConverter.CPU;
import static com.vmware.ovf.hardware.convert.HardwareConverter.DISK;
import static com.vmware.ovf.hardware.convert.HardwareConverter.DVD;
import static com.vmware.ovf.hardware.convert.HardwareConverter.FLOPPY;
import static com.vmware.ovf.hardware.convert.HardwareConverter.IDE;
import static com.vmware.ovf.hardware.convert.HardwareConverter.MEMORY;
import static com.vmware.ovf.hardware.convert.HardwareConverter.NIC;
import static com.vmware.ovf.hardware.convert.HardwareConverter.OTHER;
import static com.vmware.ovf.hardware.convert.HardwareConverter.OTHER_STORAGE;
import static com.vmware.ovf.hardware.convert.HardwareConverter.PARALLEL;
import static com.vmware.ovf.hardware.convert.HardwareConverter.SCSI;
import static com.vmware.ovf.hardware.convert.HardwareConverter.SERIAL;
import static com.vmware.ovf.hardware.convert.HardwareConverter.USB;
import static com.vmware.ovf.hardware.convert.HardwareConverter.VIDEO;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import com.vmware.ovf.OvfError;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.OvfMessage;
import com.vmware.ovf.handler.ovf11.DiskSectionElement.DiskElement;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement;
import com.vmware.ovf.handler.rasd.ItemElement;
import com.vmware.ovf.hardware.DiskControllerType;
import com.vmware.ovf.hardware.DriveType;
import com.vmware.ovf.hardware.HardwareVersion;
import com.vmware.ovf.hardware.model.Allocation;
import com.vmware.ovf.hardware.model.Cpu;
import com.vmware.ovf.hardware.model.Disk;
import com.vmware.ovf.hardware.model.DiskController;
import com.vmware.ovf.hardware.model.Drive;
import com.vmware.ovf.hardware.model.Floppy;
import com.vmware.ovf.hardware.model.Hardware;
import com.vmware.ovf.hardware.model.HardwareBase;
import com.vmware.ovf.hardware.model.Image;
import com.vmware.ovf.hardware.model.Memory;
import com.vmware.ovf.hardware.model.NetworkAdapter;
import com.vmware.ovf.hardware.model.ParallelPort;
import com.vmware.ovf.hardware.model.SerialPort;
import com.vmware.ovf.hardware.model.SoundCard;
import com.vmware.ovf.hardware.model.USBController;
import com.vmware.ovf.hardware.model.VideoCard;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.EnvelopeElement.References.FileElement;

public final class HardwareSectionCreator {
   static final String STREAM_OPTIMIZED = "http://www.vmware.com/interfaces/specifications/vmdk.html#streamOptimized";

   private HardwareSectionCreator() {
   }

   public static HardwareSectionCreatorResult createHardwareSection(HardwareSectionCreatorInput input,
         HardwareSectionCreatorContext ctx) {
      HardwareSectionCreatorResult result = new HardwareSectionCreatorResult();
      try {
         result.setResult(new Run(input, ctx, result).run());
      } catch (RuntimeException e) {
         result.addError(new OvfIssue(e, OvfError.INTERNAL_ERROR, OvfMessage.INTERNAL_ERROR));
      }
      return result;
   }

   private static final class Run {
      private final Hardware hw;
      private final String vsId;
      private final HardwareSectionCreatorContext ctx;
      private final HardwareSectionCreatorResult result;
      private final VirtualHardwareSectionElement section;
      private final Map<HardwareBase, Integer> instanceIds = new IdentityHashMap<>();
      private int next = 1;

      Run(HardwareSectionCreatorInput input, HardwareSectionCreatorContext ctx, HardwareSectionCreatorResult result) {
         this.hw = input.getHardware();
         this.vsId = input.getVsOvfId();
         this.ctx = ctx;
         this.result = result;
         HardwareVersion v = hw.getHardwareVersion();
         String type = v == null || v == HardwareVersion.ANY ? null : v.getName();
         List<String> transports = input.getTransport() == null ? null : Arrays.asList(input.getTransport());
         this.section = VirtualHardwareSectionElement.create(vsId, type, transports);
      }

      /** A new Item numbered n, recorded for the entity. */
      private ItemElement item(HardwareBase entity, int resourceType, String elementName) {
         int id = next++;
         ItemElement item = new ItemElement();
         item.put("ElementName", entity.getElementName() != null ? entity.getElementName() : elementName);
         item.put("InstanceID", id);
         item.put("ResourceType", resourceType);
         instanceIds.put(entity, id);
         ctx.recordInstanceId(entity, id);
         section.addItem(item);
         return item;
      }

      private static void config(ItemElement item, String key, Object value) {
         if (value != null) {
            XNode c = new XNode(new QName(XNode.VMW, "Config", "vmw"));
            c.set("required", "false");
            c.setVmw("key", key).setVmw("value", value);
            item.getNode().add(c);
         }
      }

      private static void allocation(ItemElement item, Allocation a) {
         if (a != null) {
            item.put("Reservation", a.getReservation());
            item.put("Limit", a.getLimit());
            item.put("Weight", a.getShares());
         }
      }

      /** Adds the image as a References File (id file<k>, href = image name) and returns its id. */
      private String file(Image image) {
         String id = "file" + (ctx.getFileElements().size() + 1);
         ctx.addFileElement(new FileElement(id, image.getName(), image.getSize()));
         return id;
      }

      VirtualHardwareSectionElement run() {
         cpu(hw.getCpu());
         memory(hw.getMemory());
         for (DiskController c : hw.getDiskControllers()) {
            controller(c);
         }
         for (Disk d : hw.getDisks()) {
            disk(d);
         }
         for (Drive d : hw.getDrives()) {
            ItemElement item = item(d, d.getType() == DriveType.DVD ? DVD : CD, "CD/DVD drive " + (d.getUnitNumber() + 1));
            item.put("AddressOnParent", d.getUnitNumber());
            item.put("AutomaticAllocation", d.getStartConnected());
            item.put("Parent", instanceIds.get(d.getDiskController()));
            item.put("ResourceSubType", HardwareConverter.DRIVE_SUBTYPES.get(d.getSubType()));
            if (d.getImage() != null) {
               item.put("HostResource", "ovf:/file/" + file(d.getImage()));
            }
         }
         for (Floppy f : hw.getFloppies()) {
            ItemElement item = item(f, FLOPPY, "Floppy drive " + (f.getBusNumber() + 1));
            item.put("AddressOnParent", f.getBusNumber());
            item.put("AutomaticAllocation", f.getStartConnected());
            item.put("ResourceSubType", HardwareConverter.FLOPPY_SUBTYPES.get(f.getType()));
            if (f.getImage() != null) {
               item.put("HostResource", "ovf:/file/" + file(f.getImage()));
            }
         }
         for (NetworkAdapter n : hw.getNetworkAdapters()) {
            ItemElement item = item(n, NIC, "Network adapter " + (n.getOrdinal() + 1));
            item.put("Address", n.getMacAddress());
            item.put("AutomaticAllocation", n.getStartConnected());
            item.put("Connection", n.getNetworkName());
            item.put("ResourceSubType", n.getType() == null ? null : n.getType().getRasdName());
            config(item, "slotInfo.pciSlotNumber", n.getPciSlotNumber());
            config(item, "connectable.allowGuestControl", n.getAllowGuestControl());
            config(item, "wakeOnLanEnabled", n.getWakeOnLanEnabled());
            if (n.getNetworkName() != null) {
               ctx.addNetworkElementIfNotExists(n.getNetworkName());
            }
         }
         for (USBController u : hw.getUSBControllers()) {
            ItemElement item = item(u, USB, "USB controller");
            item.put("ResourceSubType", RasdToUSBControllerType.getToRasdUSBControllerType(u.getType()));
            config(item, "slotInfo.pciSlotNumber", u.getPciSlotNumber());
            config(item, "slotInfo.ehciPciSlotNumber", u.getEhciPciSlotNumber());
         }
         for (VideoCard v : hw.getVideoCards()) {
            ItemElement item = item(v, VIDEO, "Video card");
            config(item, "enable3DSupport", v.getEnable3d());
            config(item, "graphicsMemorySizeInKB", v.getGraphicsMemorySizeInKB());
            config(item, "videoRamSizeInKB", v.getVideoRamSizeInKB());
            config(item, "numDisplays", v.getNumDisplays());
            config(item, "useAutoDetect", v.getUseAutoDetect());
         }
         for (SoundCard s : hw.getSoundCards()) {
            ItemElement item = item(s, OTHER, "Sound card");
            item.put("ResourceSubType", HardwareConverter.SOUND_SUBTYPES.get(s.getType()));
            config(item, "slotInfo.pciSlotNumber", s.getPciSlotNumber());
         }
         for (SerialPort p : hw.getSerialPorts()) {
            ItemElement item = item(p, SERIAL, "Serial port " + (p.getUnitNumber() + 1));
            item.put("AutomaticAllocation", p.getStartConnected());
            config(item, "yieldOnPoll", p.getYieldOnPoll());
         }
         for (ParallelPort p : hw.getParallelPorts()) {
            ItemElement item = item(p, PARALLEL, "Parallel port " + (p.getUnitNumber() + 1));
            item.put("AutomaticAllocation", p.getStartConnected());
         }
         if (!hw.getNvdimms().isEmpty() || !hw.getNvdimmControllers().isEmpty()) {
            result.addWarning(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.UNSUPPORTED_DEVICE, "NVDIMM", "-"));
         }
         if (hw.getNvram() != null) {
            ctx.recordVsOvfIdToNvramFileId(vsId, file(hw.getNvram()));
         }
         if (hw.getStorageGroupName() != null) {
            ctx.addStorageSection(ctx.addStorageGroupSectionIfNotExists(hw.getStorageGroupName()));
         }
         return section;
      }

      private void cpu(Cpu cpu) {
         if (cpu == null) {
            return;
         }
         ItemElement item = item(cpu, CPU, cpu.getCpuNums() + " virtual CPU(s)");
         item.put("AllocationUnits", "hertz * 10^6");
         item.put("VirtualQuantity", cpu.getCpuNums());
         allocation(item, cpu.getAllocation());
         if (cpu.getCoresPerSocket() != null) {
            XNode cores = new XNode(new QName(XNode.VMW, "CoresPerSocket", "vmw"));
            cores.set("required", "false");
            cores.text = String.valueOf(cpu.getCoresPerSocket());
            item.getNode().add(cores);
         }
      }

      private void memory(Memory memory) {
         if (memory == null || memory.getMemoryMb() < 0) {
            return;
         }
         ItemElement item = item(memory, MEMORY, memory.getMemoryMb() + "MB of memory");
         item.put("AllocationUnits", "byte * 2^20");
         item.put("VirtualQuantity", memory.getMemoryMb());
         allocation(item, memory.getAllocation());
      }

      private void controller(DiskController c) {
         DiskControllerType type = c.getType();
         int rt = type == DiskControllerType.IDE ? IDE : type == DiskControllerType.SCSI ? SCSI : OTHER_STORAGE;
         ItemElement item = item(c, rt, type + " Controller " + c.getBusNumber());
         item.put("Address", c.getBusNumber());
         if (type == DiskControllerType.NVME) {
            item.put("ResourceSubType", HardwareConverter.NVME_SUBTYPE);
         } else if (c.getSubType() != null) {
            item.put("ResourceSubType", c.getSubType().getRasdName());
         }
         config(item, "slotInfo.pciSlotNumber", c.getPciSlotNumber());
      }

      /** Images are child first: the base disk is written first, each child pointing at its parent. */
      private void disk(Disk d) {
         ItemElement item = item(d, DISK, "Hard disk " + (d.getUnitNumber() + 1));
         item.put("AddressOnParent", d.getUnitNumber());
         item.put("Parent", instanceIds.get(d.getDiskController()));
         String parentId = null;
         List<Image> images = d.getImages();
         for (int i = images.isEmpty() ? 0 : images.size() - 1; i >= 0; i--) {
            Image image = images.isEmpty() ? null : images.get(i);
            String diskId = "vmdisk" + (ctx.getDiskElements().size() + 1);
            DiskElement disk = new DiskElement(diskId, image == null ? null : file(image),
                  Math.max(d.getCapacity(), 0), STREAM_OPTIMIZED);
            if (d.getDynamicInfo() != null) {
               disk.getNode().set("capacity", "${" + d.getDynamicInfo().getCapacityPropertyKey() + "}");
               disk.getNode().set("capacityAllocationUnits", units(d.getDynamicInfo().getAllocationUnit()));
            }
            disk.getNode().set("parentRef", parentId);
            ctx.addDiskElement(disk);
            parentId = diskId;
         }
         item.put("HostResource", "ovf:/disk/" + parentId);
         if (d.getStorageGroupName() != null && !d.getStorageGroupName().equals(hw.getStorageGroupName())) {
            result.addWarning(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.UNSUPPORTED_DEVICE,
                  "storage group of disk " + d.getUnitNumber(), d.getStorageGroupName()));
         }
      }

      private static String units(long multiplier) {
         int exp = Long.numberOfTrailingZeros(multiplier);
         return multiplier == 1L << exp && exp > 0 ? "byte * 2^" + exp : "byte";
      }
   }
}
