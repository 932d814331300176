/*
 * Translates a virtual system's OVF boot order section to and from a VM's BIOS settings, and
 * checks that section against the VM's hardware. Two bidirectional maps convert between
 * BootableDeviceType values and the OVF type strings. validateReturnIssue does the checking, and
 * validate wraps any issue as an error or an info depending on whether the section is marked
 * required. On import, addVmBiosToSpec copies the uuid and firmware config values and a single
 * boot device into the spec, creating the BIOS model lazily. On export, exportVmBios builds a
 * section from the first bootable device only.
 */
package com.vmware.ovfs.handler.hardware;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.vmware.ovf.OvfException;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement;
import com.vmware.ovf.handler.vmw.BootOrderSectionElement;
import com.vmware.ovf.hardware.model.Disk;
import com.vmware.ovf.hardware.model.Drive;
import com.vmware.ovf.hardware.model.Floppy;
import com.vmware.ovf.hardware.model.Hardware;
import com.vmware.ovf.hardware.model.NetworkAdapter;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.Element;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.VirtualSystemElement;
import com.vmware.ovfs.VAppTree;
import com.vmware.vcenter.vdcs.BootableDeviceModel;
import com.vmware.vcenter.vdcs.BootableDeviceModel.BootableDeviceType;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vcenter.vdcs.VmBiosModel;
import com.vmware.vdcs.vm.VmUtils;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.Location;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class VmBiosHandler {

   private static final Logger logger = LoggerHelper.getLogger(VmBiosHandler.class);

   /**
    * Holds four pairs, and an ImmutableBiMap rejects duplicate keys or values, which is what
    * allows the inverse below; a type outside these four, such as _UNKNOWN, maps to null.
    */
   private static final BiMap<BootableDeviceType, String> VM_TO_OVF_TYPE = ImmutableBiMap.of(
         BootableDeviceType.CDROM_BOOT, "cdrom",
         BootableDeviceType.DISK_BOOT, "disk",
         BootableDeviceType.FLOPPY_BOOT, "floppy",
         BootableDeviceType.NET_BOOT, "net");

   /**
    * Inverse view, e.g. "disk" gives DISK_BOOT; lookups are exact String matches, so "Disk" gives
    * null.
    */
   private static final BiMap<String, BootableDeviceType> OVF_TO_VM_TYPE = VM_TO_OVF_TYPE.inverse();

   /**
    * Disk and network boot name one specific device through an instance id, so only these types
    * carry a device id on import and an instance id on export; CD-ROM and floppy boot only need a
    * device of that class to exist.
    */
   private static final Collection<BootableDeviceType> TYPES_LINKED_TO_DEVICE =
         Arrays.asList(BootableDeviceType.DISK_BOOT, BootableDeviceType.NET_BOOT);

   /**
    * Logs an error and returns null for any type missing from the map, so callers must handle
    * null.
    */
   static String vmTypeToOvfType(BootableDeviceType bootableDeviceType) {
      String ovfType = VM_TO_OVF_TYPE.get(bootableDeviceType);
      if (ovfType == null) {
         logger.error("Invalid boot device type in VmBios: {0}", bootableDeviceType);
      }
      return ovfType;
   }

   /**
    * An unrecognized OVF type string likewise yields null after a logged error.
    */
   static BootableDeviceType ovfTypeToVmType(String ovfType) {
      BootableDeviceType bootableDeviceType = OVF_TO_VM_TYPE.get(ovfType);
      if (bootableDeviceType == null) {
         logger.error("Invalid boot device type in OVF: {0}", ovfType);
      }
      return bootableDeviceType;
   }

   /**
    * Validation of a virtual system device (section BootOrderSectionElement)
    * If all good, return null. Otherwise return an OvfIssue object.
    */
   OvfIssue validateReturnIssue(BootOrderSectionElement vsBootOrderSectionElement, Hardware hardware,
                                String configuration) {
      // A missing section is not an issue: the VM simply declares no boot order.
      if (vsBootOrderSectionElement == null) {
         return null;
      }
      String vmwType = vsBootOrderSectionElement.getType();
      BootableDeviceType bootableDeviceType = ovfTypeToVmType(vmwType);
      // An unknown type is logged by ovfTypeToVmType but not reported as an issue, so validation
      // passes.
      if (bootableDeviceType == null) {
         return null;
      }
      String instanceId = vsBootOrderSectionElement.getInstanceId();
      Location startXmlLocation = vsBootOrderSectionElement.getLocation();

      // Only the four mapped types can reach this switch, so reaching _UNKNOWN means the mapping
      // table itself is inconsistent.
      switch (bootableDeviceType.getEnumValue()) {
         // CD-ROM and floppy boot are satisfied by any drive or floppy at all; the instance id is
         // not consulted.
         case CDROM_BOOT: {
            Collection<Drive> drives = hardware.getDrives();
            if (drives.isEmpty()) {
               OvfIssue ovfIssue =
                     OvfIssue.createResourceTypeNotFound(startXmlLocation, vmwType, configuration);
               return ovfIssue;
            }
            break;
         }
         case FLOPPY_BOOT: {
            Collection<Floppy> floppies = hardware.getFloppies();
            if (floppies.isEmpty()) {
               OvfIssue ovfIssue =
                     OvfIssue.createResourceTypeNotFound(startXmlLocation, vmwType, configuration);
               return ovfIssue;
            }
            break;
         }
         // Network and disk boot need a device whose instance id equals the section's, e.g.
         // instance id "7" passes only if some adapter reports "7"; the loop keeps scanning after
         // a match, which does not change the result.
         case NET_BOOT: {
            Collection<NetworkAdapter> nics = hardware.getNetworkAdapters();
            boolean hasNicInstance = false;
            for (NetworkAdapter nic : nics) {
               if (instanceId.equals(nic.getInstanceId())) {
                  hasNicInstance = true;
               }
            }
            if (!hasNicInstance) {
               OvfIssue ovfIssue =
                     OvfIssue.createInstanceIdNotFoundInHWConfiguration(startXmlLocation, instanceId, configuration);
               return ovfIssue;
            }
            break;
         }
         // Same rule as network boot, checked against the disks.
         case DISK_BOOT: {
            Collection<Disk> disks = hardware.getDisks();
            boolean hasDiskInstance = false;
            for (Disk disk : disks) {
               if (instanceId.equals(disk.getInstanceId())) {
                  hasDiskInstance = true;
               }
            }
            if (!hasDiskInstance) {
               OvfIssue ovfIssue =
                     OvfIssue.createInstanceIdNotFoundInHWConfiguration(startXmlLocation, instanceId, configuration);
               return ovfIssue;
            }
            break;
         }
         case _UNKNOWN:
            throw new AssertionError("Did not expect anything to be mapped to unknown");
      }
      return null;
   }

   /**
    * Validation of a virtual system device.
    */
   public BiosValidateResult validate(VirtualSystemElement vs, Hardware hardware, String configuration) {
      BootOrderSectionElement vsBootOrderSectionElement =
            (BootOrderSectionElement) EnvelopeUtils.getSection(vs, BootOrderSectionElement.class);
      OvfIssue ovfIssue = validateReturnIssue(vsBootOrderSectionElement, hardware, configuration);
      if (ovfIssue == null) {
         return BiosValidateResult.ok();
      } else {
         // Reaching here means the section exists, because a null section never yields an issue;
         // the required flag decides whether the problem is reported as a blocking error or only
         // as an info.
         boolean required = vsBootOrderSectionElement.isRequired();
         if (required) {
            return BiosValidateResult.error(ovfIssue);
         }
         return BiosValidateResult.info(ovfIssue);
      }
   }

   //----------------------------------------------------------------------------------------------------------------
   // Import
   //----------------------------------------------------------------------------------------------------------------

   public void addVmBiosToSpec(VAppTree tree,
                               Hardware hardware,
                               Map<String, String> instanceIdToDeviceId,
                               ContentElement vs) {
      VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();

      // Get uuid / firmware
      VirtualHardwareSectionElement virtualHardwareSection =
            (VirtualHardwareSectionElement) EnvelopeUtils.getSection(vs, VirtualHardwareSectionElement.class);
      // Empty defaults mean a missing key leaves the BIOS untouched; if a key repeats, the last
      // value wins.
      String uuidConfig = "";
      String firmwareConfig = "";
      for (Element elem : virtualHardwareSection.getConfig()) {
         VirtualHardwareSectionElement.ConfigElement configElement = (VirtualHardwareSectionElement.ConfigElement) elem;
         if ("uuid".equals(configElement.getKey())) {
            uuidConfig = configElement.getValue();
         } else if ("firmware".equals(configElement.getKey())) {
            firmwareConfig = configElement.getValue();
         }
      }

      // getOrCreateBios is called only when there is a value to store, so no empty BIOS model is
      // added to the spec.
      if (StringUtils.isNotEmpty(uuidConfig)) {
         getOrCreateBios(vmSpec).setUuid(uuidConfig);
      }

      if (StringUtils.isNotEmpty(firmwareConfig)) {
         VmBiosModel.FirmwareType firmwareType = VmUtils.getFirmwareTypeFromConfigString(firmwareConfig);
         getOrCreateBios(vmSpec).setFirmware(firmwareType);
      }

      // Get bios info.
      BootOrderSectionElement vsBootOrderSectionElement =
            (BootOrderSectionElement) EnvelopeUtils.getSection(vs, BootOrderSectionElement.class);
      if (vsBootOrderSectionElement == null) {
         return;
      }

      // The configuration name only ends up inside the issue, and the issue is only tested against
      // null here, so any placeholder works.
      OvfIssue ovfIssue = validateReturnIssue(vsBootOrderSectionElement, hardware, "dont care");
      if (ovfIssue != null) {
         // Invalid boot order section is ignored; no bootable device is added.
         return;
      }

      String vmwType = vsBootOrderSectionElement.getType();
      // An unrecognized type also passes validation, so bootableDeviceType can be null here; the
      // device is then stored without a type and without a device id.
      BootableDeviceType bootableDeviceType = ovfTypeToVmType(vmwType);

      BootableDeviceModel device = new BootableDeviceModel();
      device.setType(bootableDeviceType);
      if (TYPES_LINKED_TO_DEVICE.contains(bootableDeviceType)) {
         String ovfInstanceId = vsBootOrderSectionElement.getInstanceId();
         // Maps the OVF instance id to the device id assigned on import; an id absent from the map
         // gives a null device id.
         String deviceId = instanceIdToDeviceId.get(ovfInstanceId);
         device.setDeviceId(deviceId);
      }
      // Replaces any existing boot device list with a mutable single-entry list, because the
      // section names one device.
      getOrCreateBios(vmSpec).setBootableDevices(new ArrayList<>(Arrays.asList(device)));
   }

   /**
    * Lazily attaches a BIOS model to the spec so that the uuid, firmware and boot device setters
    * all share one instance.
    */
   private VmBiosModel getOrCreateBios(VirtualMachineSpec vmSpec) {
      VmBiosModel bios = vmSpec.getBios();
      if (bios == null) {
         bios = new VmBiosModel();
         vmSpec.setBios(bios);
      }
      return bios;
   }

   public BootOrderSectionElement exportVmBios(VmBiosModel bios, Map<String, String> instanceIdToDeviceId)
         throws OvfException {
      if (bios == null) {
         return null;
      }

      List<BootableDeviceModel> bootableDevices = bios.getBootableDevices();
      if (bootableDevices == null || bootableDevices.isEmpty()) {
         return null;
      }

      // Only the first device is exported, since the built section holds one type and one instance
      // id, so the rest of the boot order is dropped.
      BootableDeviceModel bootableDevice = bootableDevices.get(0);

      BootOrderSectionElement.Builder vsBootOrderSectionElement = BootOrderSectionElement.builder();

      BootableDeviceType bootableDeviceType = bootableDevice.getType();
      String ovfType = vmTypeToOvfType(bootableDeviceType);
      // A type with no OVF name leaves the section without a type.
      if (ovfType != null) {
         vsBootOrderSectionElement.type(ovfType);
      }

      if (TYPES_LINKED_TO_DEVICE.contains(bootableDeviceType)) {
         String deviceId = bootableDevice.getDeviceId();
         // A blank device id leaves the instance id unset; otherwise the supplied map is looked up
         // with the device id as key and its value is written as the instance id.
         if (!StringUtils.isBlank(deviceId)) {
            String instanceId = instanceIdToDeviceId.get(deviceId);
            vsBootOrderSectionElement.instanceId(instanceId);
         }
      }
      return vsBootOrderSectionElement.build();
   }

   /**
    * Pairs blocking errors with informational issues; the factories below put at most one issue in
    * total into a result.
    */
   public static class BiosValidateResult {

      /**
       * Shared by every ok() call; its empty sets cannot be modified.
       */
      private static final BiosValidateResult OK_INSTANCE = new BiosValidateResult(
            Collections.<OvfIssue>emptySet(), Collections.<OvfIssue>emptySet());


      private final Collection<OvfIssue> errors;
      private final Collection<OvfIssue> infos;

      /**
       * Stores the given collections as they are, without copying them.
       */
      public BiosValidateResult(Collection<OvfIssue> errors, Collection<OvfIssue> infos) {
         this.errors = errors;
         this.infos = infos;
      }

      public Collection<OvfIssue> getErrors() {
         return errors;
      }

      public Collection<OvfIssue> getInfos() {
         return infos;
      }

      public static BiosValidateResult error(OvfIssue error) {
         return new BiosValidateResult(
               Collections.singleton(error), Collections.<OvfIssue>emptySet());
      }

      public static BiosValidateResult info(OvfIssue info) {
         return new BiosValidateResult(
               Collections.<OvfIssue>emptySet(), Collections.singleton(info));
      }

      public static BiosValidateResult ok() {
         return OK_INSTANCE;
      }

   }

}
