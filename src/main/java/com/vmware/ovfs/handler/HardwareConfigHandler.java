package com.vmware.ovfs.handler;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.vmware.ovf.OvfException;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.handler.ovf11.DiskSectionElement;
import com.vmware.ovf.handler.ovf11.DiskSectionElement.DiskElement;
import com.vmware.ovf.handler.ovf11.NetworkSectionElement;
import com.vmware.ovf.handler.ovf11.NetworkSectionElement.NetworkElement;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement;
import com.vmware.ovf.handler.vmw.BootOrderSectionElement;
import com.vmware.ovf.handler.vmw.StorageGroupSectionElement;
import com.vmware.ovf.handler.vmw.StorageSectionElement;
import com.vmware.ovf.hardware.DiskControllerSubType;
import com.vmware.ovf.hardware.DiskControllerType;
import com.vmware.ovf.hardware.DriveSubType;
import com.vmware.ovf.hardware.DriveType;
import com.vmware.ovf.hardware.FloppyType;
import com.vmware.ovf.hardware.HardwareCommons;
import com.vmware.ovf.hardware.HardwareVersion;
import com.vmware.ovf.hardware.NetworkAdapterType;
import com.vmware.ovf.hardware.SoundCardType;
import com.vmware.ovf.hardware.USBControllerType;
import com.vmware.ovf.hardware.VideoCardRenderType;
import com.vmware.ovf.hardware.builder.AllocationBuilder;
import com.vmware.ovf.hardware.builder.ConnectedAwareBuilder;
import com.vmware.ovf.hardware.builder.DiskBuilder;
import com.vmware.ovf.hardware.builder.DiskControllerAwareBuilder;
import com.vmware.ovf.hardware.builder.DiskControllerBuilder;
import com.vmware.ovf.hardware.builder.DiskControllerReference;
import com.vmware.ovf.hardware.builder.DriveBuilder;
import com.vmware.ovf.hardware.builder.FloppyBuilder;
import com.vmware.ovf.hardware.builder.HardwareBuilder;
import com.vmware.ovf.hardware.builder.HardwareReference;
import com.vmware.ovf.hardware.builder.ImageAwareBuilder;
import com.vmware.ovf.hardware.builder.ImageBuilder;
import com.vmware.ovf.hardware.builder.NetworkAdapterBuilder;
import com.vmware.ovf.hardware.builder.NvdimmBuilder;
import com.vmware.ovf.hardware.builder.NvdimmControllerBuilder;
import com.vmware.ovf.hardware.builder.NvramBuilder;
import com.vmware.ovf.hardware.builder.ParallelPortBuilder;
import com.vmware.ovf.hardware.builder.PciSlotAwareBuilder;
import com.vmware.ovf.hardware.builder.SerialPortBuilder;
import com.vmware.ovf.hardware.builder.SoundCardBuilder;
import com.vmware.ovf.hardware.builder.USBControllerBuilder;
import com.vmware.ovf.hardware.builder.VideoCardBuilder;
import com.vmware.ovf.hardware.config.HardwareConfigurationProvider;
import com.vmware.ovf.hardware.config.HardwareVersionProvider;
import com.vmware.ovf.hardware.convert.DefaultHardwareConverterContext;
import com.vmware.ovf.hardware.convert.HardwareConverter;
import com.vmware.ovf.hardware.convert.HardwareConverterContext;
import com.vmware.ovf.hardware.convert.HardwareConverterInput;
import com.vmware.ovf.hardware.convert.HardwareConverterResult;
import com.vmware.ovf.hardware.convert.HardwareSectionCreator;
import com.vmware.ovf.hardware.convert.HardwareSectionCreatorContext;
import com.vmware.ovf.hardware.convert.HardwareSectionCreatorInput;
import com.vmware.ovf.hardware.convert.HardwareSectionCreatorResult;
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
import com.vmware.ovf.hardware.model.Nvdimm;
import com.vmware.ovf.hardware.model.NvdimmController;
import com.vmware.ovf.hardware.model.ParallelPort;
import com.vmware.ovf.hardware.model.SerialPort;
import com.vmware.ovf.hardware.model.SharesLevel;
import com.vmware.ovf.hardware.model.SoundCard;
import com.vmware.ovf.hardware.model.USBController;
import com.vmware.ovf.hardware.model.VideoCard;
import com.vmware.ovf.hardware.select.HardwareSectionSelector;
import com.vmware.ovf.hardware.select.NoSupportedVersionsException;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.Element;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.VirtualSystemCollectionElement;
import com.vmware.ovf.ost.VirtualSystemElement;
import com.vmware.ovf.util.StringUtil;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfAssumptions;
import com.vmware.ovfs.OvfExportContext;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.OvfImportContext;
import com.vmware.ovfs.OvfImportResult;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.OvfValidateContext;
import com.vmware.ovfs.OvfValidateResult;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.activities.state.OvfTransferItem;
import com.vmware.ovfs.activities.state.OvfTransferItem.OvfFileItem;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.handler.hardware.OvfDatastoreMappingParamMerger;
import com.vmware.ovfs.handler.hardware.PrivilegeHandler;
import com.vmware.ovfs.handler.hardware.StorageProfileLookup;
import com.vmware.ovfs.handler.hardware.StorageProfileReducer;
import com.vmware.ovfs.handler.hardware.VmBiosHandler;
import com.vmware.ovfs.handler.hardware.VmPlatformSettingsHandler;
import com.vmware.ovfs.handler.hardware.VmdkDiskSpecPopulator;
import com.vmware.ovfs.handler.hardware.activities.DatastoreMappingInfo;
import com.vmware.ovfs.handler.hardware.activities.GetDefaultDatastoreMappingActivity;
import com.vmware.ovfs.hwconfig.HardwareConfigIssueCommons;
import com.vmware.ovfs.hwconfig.HardwareConfigProviderLookup;
import com.vmware.ovfs.hwconfig.HardwareVersionProviderLookup;
import com.vmware.ovfs.hwconfig.IssuesCallback;
import com.vmware.ovfs.hwconfig.NullIssuesCallback;
import com.vmware.ovfs.hwconfig.RecordingIssuesCallback;
import com.vmware.ovfs.impl.OvfParseErrorFactory;
import com.vmware.ovfs.util.DeviceIdCompareUtil;
import com.vmware.ovfs.util.FutureUtil;
import com.vmware.ovfs.util.VimUtil;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcenter.ovf.DatastoreDiskGroup;
import com.vmware.vcenter.ovf.DatastoreMappingParams;
import com.vmware.vcenter.ovf.DiskProvisioningType;
import com.vmware.vcenter.ovf.ExportFlagTypes;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfFileInfo.FileType;
import com.vmware.vcenter.ovf.OvfInfo;
import com.vmware.vcenter.ovf.OvfMessage;
import com.vmware.vcenter.ovf.OvfWarning;
import com.vmware.vcenter.ovf.ParseIssue;
import com.vmware.vcenter.ovf.Property;
import com.vmware.vcenter.ovf.PropertyParams;
import com.vmware.vcenter.vdcs.CdromModel;
import com.vmware.vcenter.vdcs.CdromSpec;
import com.vmware.vcenter.vdcs.ClassicVirtualMachineSpec;
import com.vmware.vcenter.vdcs.ClassicVmStorageModel;
import com.vmware.vcenter.vdcs.CpuResourceAllocation;
import com.vmware.vcenter.vdcs.DiskAndVirtualMachineCreateSpec;
import com.vmware.vcenter.vdcs.DiskControllerModel;
import com.vmware.vcenter.vdcs.DiskModel;
import com.vmware.vcenter.vdcs.FloppyModel;
import com.vmware.vcenter.vdcs.FloppySpec;
import com.vmware.vcenter.vdcs.MemoryResourceAllocation;
import com.vmware.vcenter.vdcs.NicModel;
import com.vmware.vcenter.vdcs.ParallelPortModel;
import com.vmware.vcenter.vdcs.SerialPortModel;
import com.vmware.vcenter.vdcs.SharesInfo;
import com.vmware.vcenter.vdcs.SoundCardModel;
import com.vmware.vcenter.vdcs.UsbControllerModel;
import com.vmware.vcenter.vdcs.VideoCardModel;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vcenter.vdcs.VmBiosModel;
import com.vmware.vcenter.vdcs.VmComputeModel;
import com.vmware.vcenter.vdcs.VmExtraSettingsModel;
import com.vmware.vcenter.vdcs.VmNetworkingModel;
import com.vmware.vcenter.vdcs.VmStorageModel;
import com.vmware.vcenter.vdcs.VmdkDiskSpec;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.vm.DiskUtil;
import com.vmware.vim.binding.impl.vim.DescriptionImpl;
import com.vmware.vim.binding.impl.vim.vm.ConfigInfoImpl;
import com.vmware.vim.binding.impl.vim.vm.VirtualHardwareImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualNVDIMMControllerImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualNVDIMMImpl;
import com.vmware.vim.binding.vim.HttpNfcLease.DeviceUrl;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualNVDIMM;
import com.vmware.vim.binding.vim.vm.device.VirtualNVDIMMController;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;

public class HardwareConfigHandler extends ConfigHandler {
   private static final Logger logger = LoggerHelper
         .getLogger(HardwareConfigHandler.class);

   /**
    * Value written into spec Long fields when a hardware number is unset; toVmSpecLong and
    * addDisksToSpec use it, so an unset number such as -1 ends up as null in the spec instead of
    * being copied.
    */
   static final Long VM_LONG_WHEN_NOT_SET = null;

   /**
    * Returned by toCpuResourceAllocation when the parsed CPU has no allocation, so the spec's CPU
    * resource allocation is left null in that case.
    */
   private static final CpuResourceAllocation DEFAULT_CPU_RESOURCE_ALLOCATION = null;

   /**
    * Returned by toMemoryResourceAllocation when the parsed memory has no allocation, so the
    * spec's memory resource allocation is left null.
    */
   private static final MemoryResourceAllocation DEFAULT_MEMORY_RESOURCE_ALLOCATION = null;

   /**
    * Export flag that addVmNetworkingToHwModel checks through hasExportFlag; MAC addresses are
    * copied into the OVF only when it is set. It is the one flag that getExportFlags advertises.
    */
   public static final String EXPORT_FLAG_PRESERVE_MAC = "PRESERVE_MAC";

   /**
    * Export flag that exportHardwareConfig checks; when it is present and the VM has a BIOS model,
    * the BIOS uuid is written as the "uuid" config entry. getExportFlags does not list it.
    */
   public static final String EXPORT_FLAG_BIOS_UUID = "BIOS_UUID";

   /**
    * Used only during export, to turn a NIC connection value into a network name; if that lookup
    * throws, the raw connection value is used.
    */
   @Autowired
   private VimUtil vimUtil;

   /**
    * Resolves storage profile ids to names on export, through the per-export cache in
    * OvfHardwareExportContext.getStorageProfileName.
    */
   @Autowired
   private StorageProfileLookup spLookup;

   /**
    * Supplies the hardware configuration provider for a target, both when the import context is
    * created and in validateTargetSync.
    */
   @Autowired
   private HardwareConfigProviderLookup hwConfigLookup;

   /**
    * Supplies the hardware version provider for a target; the provider decides which hardware
    * section of a virtual system is preferred on import and in validation.
    */
   @Autowired
   private HardwareVersionProviderLookup hwVersionLookup;

   /**
    * Runs the default datastore mapping activity that handleDatastoreMapping submits, so queryOvf
    * can return a future instead of blocking.
    */
   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Adds platform settings to the hardware model on export and reads them back into the spec on
    * import, using the parsed hardware version.
    */
   @Autowired
   private VmPlatformSettingsHandler vmPlatformSettingsHandler;

   /**
    * Exports the BIOS boot order as its own section, imports it back using the
    * instance-id-to-device-id map, and validates BIOS data in validateTargetSync.
    */
   @Autowired
   private VmBiosHandler vmBiosHandler;

   /**
    * Gives the privilege part of the result that queryOvf combines with the storage part.
    */
   @Autowired
   private PrivilegeHandler privilegeHandler;

   /**
    * Checked at run time: VBS_SUPPORT gates the firmware and security config keys and the nvram
    * file, and PMEM_SUPPORT gates NVDIMM controllers and devices, the same way in both directions.
    */
   private final FeatureManager featureManager;

   /*
    * Markers for assumptions made by the conversion code; intentionally no-ops.
    */
   static void assertDiskMissPopulatedSize() {
   }

   /**
    * Called where a disk's storage profile is taken from the VM level instead of the disk level,
    * in both addDisksToHwModel and addDisksToSpec.
    */
   static void assertPullUpStorageProfile() {
   }

   /**
    * Always returns true, so in addDisksToHwModel the branch that clears the VM storage group name
    * runs whenever the only distinct profile id is null.
    */
   static boolean assertDiskBeatsVmStorageProfile() {
      return true;
   }

   /**
    * The feature manager comes in through the constructor, while the other collaborators are
    * field-injected; the setters below let tests replace those fields.
    */
   @Autowired
   public HardwareConfigHandler(FeatureManager featureManager) {
      this.featureManager = featureManager;
   }

   @VisibleForTesting
   public void setHwConfigLookup(HardwareConfigProviderLookup hwConfigLookup) {
      this.hwConfigLookup = hwConfigLookup;
   }

   @VisibleForTesting
   public void setHwVersionLookup(HardwareVersionProviderLookup hwVersionLookup) {
      this.hwVersionLookup = hwVersionLookup;
   }

   @VisibleForTesting
   public void setSpLookup(StorageProfileLookup spLookup) {
      this.spLookup = spLookup;
   }

   @VisibleForTesting
   public void setVmPlatformSettingsHandler(
         VmPlatformSettingsHandler vmPlatformSettingsHandler) {
      this.vmPlatformSettingsHandler = vmPlatformSettingsHandler;
   }

   @VisibleForTesting
   public void setVmBiosHandler(VmBiosHandler vmBiosHandler) {
      this.vmBiosHandler = vmBiosHandler;
   }

   /**
    * exportToOvf must run first: walking the tree fills the context with disk elements, network
    * names, storage groups, storage-section mappings and hierarchy paths, which the four section
    * exports that follow then read.
    */
   public OvfExportResult exportToOvfSync(final OvfExportContext ctx) {
      final EnvelopeElement envelope = ctx.getEnvelope();
      final VAppTree root = ctx.getTree();
      final ContentElement content = envelope.getContent();
      final OvfHardwareExportContext hwCtx = new OvfHardwareExportContext(ctx);
      exportToOvf(root, content, hwCtx);
      // Throws AssertionError if any push during the walk was not matched by a pop, before any
      // envelope-level section is written.
      hwCtx.assertHierarchyEmpty();
      // Envelope-level sections are written only after the whole tree walk, so each one holds
      // entries gathered from every VM in the tree.
      exportDiskSection(hwCtx);
      exportNetworkSection(hwCtx);
      exportStorageGroupSections(hwCtx);
      // Runs last because it reduces the hierarchy-to-group mappings against every hierarchy path
      // that was recorded as nodes were popped during the walk.
      exportStorageSections(hwCtx);
      return hwCtx.getExportResult();
   }

   /**
    * Pushes the node before dispatching so that device keys and storage-section snapshots made
    * below see the path down to this node; the export context's push also clears the per-VM
    * controller and device maps. The pop checks that the same node comes off the top.
    */
   private void exportToOvf(
         VAppTree tree,
         ContentElement content,
         OvfHardwareExportContext hwCtx) {
      hwCtx.push(tree);
      if (tree.isVApp()) {
         exportVAppToOvf(tree, content, hwCtx);
      } else {
         exportVmToOvf(tree, content, hwCtx);
      }
      hwCtx.pop(tree);
   }

   /**
    * Recurses into each child, pairing each child tree with the child content element that has the
    * same OVF id; a vApp node's content must be a collection element, or the cast throws
    * ClassCastException.
    */
   private void exportVAppToOvf(
         VAppTree tree,
         ContentElement content,
         OvfHardwareExportContext hwCtx) {
      final VirtualSystemCollectionElement collection =
            (VirtualSystemCollectionElement) content;
      for (VAppTree child : tree.getChildren()) {
         final String ovfId = child.getOvfId();
         final ContentElement childContent = collection.getChild(ovfId);
         // Only checked when assertions are enabled; without them a missing child passes null
         // content into the recursion.
         assert (childContent != null) : "No child with ovfId: " + ovfId;
         exportToOvf(child, childContent, hwCtx);
      }
   }

   /**
    * Joins two maps: device id to hardware entity, filled by recordNewDevice while the model is
    * built, and entity to instance id, filled through recordInstanceId. For example, device "a"
    * mapped to entity E and E mapped to 5 gives "a" to "5". A device whose entity has no instance
    * id is left out and logged once with the others.
    */
   private Map<String, String> createDeviceIdToInstanceId(OvfHardwareExportContext hwCtx) {
      Map<String, String> result = new HashMap<String, String>();
      Map<String, HardwareBase> deviceIdToHw = hwCtx.getDeviceIdToHw();
      Map<HardwareBase, Integer> hwToInstanceId = hwCtx.getHwToInstanceId();
      Collection<String> danglingDeviceIds = new HashSet<String>();
      for (Map.Entry<String, HardwareBase> deviceIdAndHw : deviceIdToHw.entrySet()) {
         String deviceId = deviceIdAndHw.getKey();
         HardwareBase hw = deviceIdAndHw.getValue();
         Integer instanceId = hwToInstanceId.get(hw);
         if (instanceId != null) {
            result.put(deviceId, Integer.toString(instanceId));
         } else {
            danglingDeviceIds.add(deviceId);
         }
      }
      // Dangling devices only cause a warning; the boot order export then gets no instance id for
      // them.
      if (danglingDeviceIds.size() > 0) {
         logger.warn("Missing instance ids for devices: {0} ", danglingDeviceIds);
      }
      return result;
   }

   /**
    * Builds the hardware model from the spec, turns it into a section and copies the creator's
    * errors and warnings into the export result. The device-id map is built after
    * createHardwareSection, which receives hwCtx as its context and so can record instance ids
    * into it during creation.
    */
   private void exportVmToOvf(
         VAppTree tree,
         ContentElement content,
         OvfHardwareExportContext hwCtx) {
      final VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
      final ConfigInfo vmInfo = tree.getVirtualMachineInfo();
      final Hardware hardware = createHardwareModel(vmSpec, vmInfo, hwCtx);

      HardwareSectionCreatorInput input =
            new HardwareSectionCreatorInput(hardware, content.getOvfId());
      input.setTransport(tree.getTransport());

      HardwareSectionCreatorResult hwSectionResult =
            HardwareSectionCreator.createHardwareSection(input, hwCtx);
      Collection<OvfIssue> errors = hwSectionResult.getErrors();
      // Errors do not stop the export; they are recorded, and a null section is handled below.
      if (errors.size() > 0) {
         logger.warn("Got {0} errors exporting OVF: {1}", errors.size(), errors);
         hwCtx.getExportResult().addErrors(errors);
      }
      Collection<OvfIssue> warnings = hwSectionResult.getWarnings();
      if (warnings.size() > 0) {
         logger.info("Got {0} warnings exporting OVF: {1}", warnings.size(), warnings);
         hwCtx.getExportResult().addWarnings(warnings);
      }
      Map<String, String> deviceIdToInstanceId = createDeviceIdToInstanceId(hwCtx);
      VirtualHardwareSectionElement section = hwSectionResult.getSection();
      // A null section means no config entries and no hardware section for this VM, but the boot
      // order export below is still attempted.
      if (section != null) {
         exportHardwareConfig(tree, section, hwCtx);
         content.addSection(section);
      } else {
         logger.warn("Error exporting HW OVF for {0} ({1}), skipping",
               tree.getName(), tree.getOvfId());
      }

      // The boot order is written from the BIOS model using the device-id-to-instance-id map built
      // above; an OvfException here only adds its issues as warnings, never as errors.
      try {
         final BootOrderSectionElement bootOrderSection =
               vmBiosHandler.exportVmBios(vmSpec.getBios(), deviceIdToInstanceId);
         if (bootOrderSection != null) {
            content.addSection(bootOrderSection);
         }
      } catch (OvfException ex) {
         hwCtx.getExportResult().addWarnings(ex.getIssues());
      }
   }

   /**
    * Collects the compute flags as string pairs in a map and then adds each one as a config entry.
    * The keys match the ones addVmComputeToSpec reads back; for example cpuHotAddEnabled true is
    * written as "true" and read back with Boolean.valueOf. Because a HashMap is used, the entries
    * are not added in a fixed order.
    */
   private void exportHardwareConfig(
         VAppTree tree,
         VirtualHardwareSectionElement section,
         OvfHardwareExportContext hwCtx) {
      assert (!tree.isVApp()) : "Cannot export vApp configuration as <vmw:Config> element";
      final Map<String, String> configMap = new HashMap<String, String>();
      final VirtualMachineSpec spec = tree.getVirtualMachineSpec();
      final VmComputeModel compute = spec.getVmCompute();
      if (compute != null) {
         if (compute.getNestedHardwareVirtualization() != null) {
            configMap.put("nestedHVEnabled", compute.getNestedHardwareVirtualization()
                  .toString());
         }
         if (compute.getCpuHotAddEnabled() != null) {
            configMap.put("cpuHotAddEnabled", compute.getCpuHotAddEnabled().toString());
         }
         if (compute.getCpuHotRemoveEnabled() != null) {
            configMap.put("cpuHotRemoveEnabled", compute.getCpuHotRemoveEnabled()
                  .toString());
         }
         if (compute.getMemoryHotAddEnabled() != null) {
            configMap.put("memoryHotAddEnabled", compute.getMemoryHotAddEnabled()
                  .toString());
         }
         if (compute.getVirtualICH7mPresent() != null) {
            configMap.put("virtualICH7MPresent", compute.getVirtualICH7mPresent()
                  .toString());
         }
         if (compute.getVirtualSMCPresent() != null) {
            configMap.put("virtualSMCPresent", compute.getVirtualSMCPresent().toString());
         }
         // These four keys are written only when VBS_SUPPORT is enabled, and addVmComputeToSpec
         // reads them only under the same feature check.
         if (featureManager.isEnabled(Feature.VBS_SUPPORT)) {
            if (StringUtils.isNotEmpty(compute.getFirmware())) {
               configMap.put("firmware", compute.getFirmware());
            }
            if (compute.getEfiSecureBootEnabled() != null) {
               configMap.put("bootOptions.efiSecureBootEnabled", compute
                     .getEfiSecureBootEnabled().toString());
            }
            if (compute.getVbsEnabled() != null) {
               configMap.put("flags.vbsEnabled", compute.getVbsEnabled().toString());
            }
            if (compute.getVvtdEnabled() != null) {
               configMap.put("flags.vvtdEnabled", compute.getVvtdEnabled().toString());
            }
         }
      }
      // The uuid entry needs both the BIOS_UUID export flag and a BIOS model; without either, no
      // uuid is written.
      boolean includeBiosUuid = hwCtx.getExportContext().hasExportFlag(EXPORT_FLAG_BIOS_UUID);
      VmBiosModel bios = spec.getBios();
      if (includeBiosUuid && bios != null) {
         configMap.put("uuid", bios.getUuid());
      }
      // A failing entry records its issues as errors and the loop goes on with the rest, so one
      // bad value does not drop the other entries.
      for (Map.Entry<String, String> entry : configMap.entrySet()) {
         try {
            section.addConfig(entry.getKey(), entry.getValue());
         } catch (OvfException e) {
            logger.warn("Failed to export config {0} = {1} on {2}", entry.getKey(),
                  entry.getValue(), tree.getOvfId());
            hwCtx.getExportResult().addErrors(e.getIssues());
         }
      }
   }

   /**
    * Disk elements arrive through addDiskElement while hardware sections are created; all of them
    * go into one disk section on the envelope. If the build fails, an internal error is recorded
    * and no disk section is added, and with no disk elements none is built.
    */
   private void exportDiskSection(OvfHardwareExportContext hwCtx) {
      final EnvelopeElement envelope = hwCtx.getEnvelope();
      Collection<DiskElement> diskElements = hwCtx.getDiskElements();
      if (diskElements.size() > 0) {
         logger.debug("Creating disk section with {0} disk elements", diskElements.size());
         DiskSectionElement.Builder diskSectionBuilder = DiskSectionElement.builder();
         for (DiskElement diskElement : diskElements) {
            diskSectionBuilder.disk(diskElement);
         }
         try {
            DiskSectionElement diskSection = diskSectionBuilder.build();
            envelope.addSection(diskSection);
         } catch (OvfException e) {
            String msg = "Error creating disk section element: " + e.getMessage();
            logger.error(e, msg);
            hwCtx.getExportResult().addError(OvfIssue.createInternalError(msg));
         }
      } else {
         logger.debug("No disk elements, so no disk section");
      }
   }

   /**
    * The names are unique, because addNetworkElementIfNotExists skips duplicates, and they keep
    * insertion order in a LinkedList. Each gets the description "The <name> network". An element
    * that fails to build is recorded as an internal error and skipped, while the section is still
    * built from the rest.
    */
   private void exportNetworkSection(OvfHardwareExportContext hwCtx) {
      final EnvelopeElement envelope = hwCtx.getEnvelope();
      Collection<String> networkNames = hwCtx.getNetworkNames();
      if (!networkNames.isEmpty()) {
         logger.debug("Creating network section with {0} networks {1}",
               networkNames.size(), networkNames);
         NetworkSectionElement.Builder networkSectionBuilder = NetworkSectionElement.builder();
         for (String networkName : networkNames) {
            NetworkElement.Builder networkBuilder = NetworkElement.builder();
            networkBuilder.name(networkName);
            networkBuilder.description("The " + networkName + " network");
            try {
               NetworkElement networkElement = networkBuilder.build();
               networkSectionBuilder.network(networkElement);
            } catch (OvfException e) {
               String msg = "Error creating network element: " + e.getMessage();
               logger.error(e, msg);
               hwCtx.getExportResult().addError(OvfIssue.createInternalError(msg));
            }
         }
         try {
            NetworkSectionElement networkSection = networkSectionBuilder.build();
            envelope.addSection(networkSection);
         } catch (OvfException e) {
            String msg = "Error creating network section element: " + e.getMessage();
            logger.error(e, msg);
            hwCtx.getExportResult().addError(OvfIssue.createInternalError(msg));
         }
      } else {
         logger.debug("No networks, so no network section");
      }
   }

   /**
    * Writes one non-required storage group section for each group name recorded during the walk,
    * with ids such as "group1" and "group2"; since the map is a HashMap, the sections are not
    * written in id order. A failed build records an internal error and moves on to the next group.
    */
   private void exportStorageGroupSections(OvfHardwareExportContext hwCtx) {
      final EnvelopeElement envelope = hwCtx.getEnvelope();
      Map<String, String> storageGroupNameToId = hwCtx.getStorageGroupNameToId();
      if (storageGroupNameToId.isEmpty()) {
         logger.debug("No storage groups defined, so no storage group sections");
         return;
      }
      for (Map.Entry<String, String> entry : storageGroupNameToId.entrySet()) {
         String groupName = entry.getKey();
         String groupId = entry.getValue();
         logger.debug("Creating storage group section {0} with id {1}", groupName,
               groupId);
         try {
            StorageGroupSectionElement storageGroupSection =
                  StorageGroupSectionElement.builder()
                        .id(groupId)
                        .name(groupName)
                        .description("The " + groupName + " storage policy group")
                        .required(false)
                        .build();
            envelope.addSection(storageGroupSection);
         } catch (OvfException e) {
            String msg = "Error creating storage group element: " + e.getMessage();
            logger.error(e, msg);
            hwCtx.getExportResult().addError(OvfIssue.createInternalError(msg));
         }
      }
   }

   /**
    * Uses the given stack as the current path from the root: it pushes this node, looks up a
    * storage group id for that exact path, and pops again at the end so the caller's path is
    * restored. Both names refer to the same stack object.
    */
   private void doExportStorageSections(
         ContentElement curContent,
         VAppTree curTree,
         Stack<VAppTree> ascendants,
         Map<List<VAppTree>, String> hierarchyToStorageGroupId,
         OvfHardwareExportContext hwCtx) {
      final Stack<VAppTree> curHierarchy = ascendants;
      curHierarchy.push(curTree);
      // The lookup works against ArrayList snapshot keys because java.util.Stack is a List whose
      // equals and hashCode compare element by element, so an equal path finds the stored group
      // id.
      String storageGroupId = hierarchyToStorageGroupId.get(curHierarchy);
      if (storageGroupId != null) {
         logger.debug("Create storage section for group id {0} on {1}", storageGroupId,
               curTree);
         try {
            StorageSectionElement storageSection =
                  StorageSectionElement.builder().group(storageGroupId).required(false)
                        .build();
            curContent.addSection(storageSection);
         } catch (OvfException e) {
            String msg = "Error creating storage section element: " + e.getMessage();
            logger.error(e, msg);
            hwCtx.getExportResult().addError(OvfIssue.createInternalError(msg));
         }
      }
      // Only vApp nodes recurse; each child's content is found by its OVF id, and the same stack
      // is passed down so it grows by one node per level.
      if (curTree.isVApp()) {
         final VirtualSystemCollectionElement collection =
               (VirtualSystemCollectionElement) curContent;
         for (VAppTree child : curTree.getChildren()) {
            final String ovfId = child.getOvfId();
            ContentElement childContent = collection.getChild(ovfId);
            doExportStorageSections(childContent, child, curHierarchy,
                  hierarchyToStorageGroupId, hwCtx);
         }
      }
      curHierarchy.pop();
   }

   /**
    * Passes the recorded mappings, together with every hierarchy path captured at pop, through
    * StorageProfileReducer.reduce, then walks from the root content with an empty stack to place
    * the resulting storage sections.
    */
   private void exportStorageSections(OvfHardwareExportContext hwCtx) {
      Map<List<VAppTree>, String> hierarchyToStorageGroupId =
            hwCtx.getHierarchyToStorageGroupId();
      Collection<List<VAppTree>> allHierarchies = hwCtx.getAllHierarchies();
      hierarchyToStorageGroupId =
            StorageProfileReducer.reduce(hierarchyToStorageGroupId, allHierarchies);
      final ContentElement rootContent = hwCtx.getEnvelope().getContent();
      final VAppTree rootTree = hwCtx.getTree();
      Stack<VAppTree> ascendants = new Stack<VAppTree>();
      doExportStorageSections(rootContent, rootTree, ascendants,
            hierarchyToStorageGroupId, hwCtx);
   }

   /**
    * Order matters: controllers must be registered in hwCtx before disks and cdroms look them up
    * through their parent device id. IDE controllers therefore come before storage, and storage
    * before devices, where cdroms are added. NVDIMMs, NICs, the other devices and the nvram file
    * follow.
    */
   private Hardware createHardwareModel(
         VirtualMachineSpec vmSpec,
         ConfigInfo vmInfo,
         OvfHardwareExportContext hwCtx) {
      final HardwareBuilder hardwareBuilder = new HardwareBuilder();
      vmPlatformSettingsHandler.addToHwModel(vmSpec.getPlatformSettings(),
            hardwareBuilder);
      addVmComputeToHwModel(vmSpec, hardwareBuilder);
      addIDEControllersToHwModel(vmSpec, hardwareBuilder, hwCtx);
      addVmStorageToHwModel(vmSpec, hardwareBuilder, hwCtx);
      addNvmToHwModel(vmInfo, hardwareBuilder, hwCtx);
      addVmNetworkingToHwModel(vmSpec, hardwareBuilder, hwCtx);
      addVmDevicesToHwModel(vmSpec, hardwareBuilder, hwCtx);
      addNvramToHwModel(vmSpec, hardwareBuilder, hwCtx);
      // build finalizes the builder's state; the model is then taken from getResult.
      hardwareBuilder.build();
      return hardwareBuilder.getResult();
   }

   /**
    * Adds the nvram file as its own image only when VBS_SUPPORT is enabled, the extra config has
    * an "nvram" key, and the export context holds a device URL for the key "<path>/nvram". In any
    * other case no nvram entry is added.
    */
   private void addNvramToHwModel(
         VirtualMachineSpec vmSpec,
         HardwareBuilder hardwareBuilder,
         OvfHardwareExportContext hwCtx) {

      if (!featureManager.isEnabled(Feature.VBS_SUPPORT)) {
         return;
      }

      VmExtraSettingsModel extraSettings = vmSpec.getExtraSettings();
      if (extraSettings == null) {
         return;
      }
      Map<String, String> extraConfigs = extraSettings.getExtraConfig();
      if (extraConfigs.containsKey("nvram")) {
         String nvramDeviceKey = createNvramKey(hwCtx);
         DeviceUrl nvramDeviceUrl = hwCtx.getExportContext().getDeviceUrl(nvramDeviceKey);
         if (nvramDeviceUrl != null) {
            String nvramDeviceId = extraConfigs.get("nvram");
            // The file name is issued only after the device URL is found, so a VM without an nvram
            // URL does not use up a file number.
            String fileName = hwCtx.issueFileName("nvram");
            NvramBuilder nvramBuilder = hardwareBuilder.beginNvram();
            addFile(nvramDeviceId, nvramDeviceKey, fileName, FileType.NVRAM, nvramBuilder,
                  hwCtx);
            nvramBuilder.finishAndAdd();
         }
      }
   }

   /**
    * Stores the entity behind the builder reference under the spec device id;
    * createDeviceIdToInstanceId later joins this with the instance ids recorded during section
    * creation.
    */
   private void recordNewDevice(
         OvfHardwareExportContext hwCtx,
         String deviceId,
         HardwareReference<?> hwRef) {
      HardwareBase entity = hwRef.getEntity();
      hwCtx.recordHw(deviceId, entity);
   }

   /**
    * A spec Long counts as set only when it is neither null nor -1; for example, numCpus of -1
    * leaves the CPU count out of the model.
    */
   private static boolean isVmSpecLongSet(Long value) {
      if (value == null || value == -1) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Copies CPU count, cores per socket, memory in MB and the two resource allocations, converting
    * each Long with intValue. Values that are null or -1 are skipped, which leaves the model's own
    * defaults in place.
    */
   private void addVmComputeToHwModel(
         VirtualMachineSpec vmSpec,
         HardwareBuilder hardwareBuilder) {
      VmComputeModel vmCompute = vmSpec.getVmCompute();
      if (vmCompute == null) {
         return;
      }
      Long numCPU = vmCompute.getNumCpus();
      if (isVmSpecLongSet(numCPU)) {
         hardwareBuilder.setCpuNums(numCPU.intValue());
      }
      Long numCoresPerSocket = vmCompute.getNumCoresPerSocket();
      if (isVmSpecLongSet(numCoresPerSocket)) {
         hardwareBuilder.setCpuCoresPerSocket(numCoresPerSocket.intValue());
      }
      CpuResourceAllocation cpuResourceAllocation =
            vmCompute.getCpuResourceAllocation();
      // An allocation builder is begun for any allocation object, but it is added only when the
      // values set differ from the builder's defaults as judged by isDefault; an allocation with
      // everything unset adds nothing.
      if (cpuResourceAllocation != null) {
         AllocationBuilder allocationBuilder = hardwareBuilder.beginCpuAllocation();
         Long reservation = cpuResourceAllocation.getReservation();
         if (isVmSpecLongSet(reservation)) {
            allocationBuilder.setReservation(reservation.intValue());
         }
         Long limit = cpuResourceAllocation.getLimit();
         if (isVmSpecLongSet(limit)) {
            allocationBuilder.setLimit(limit.intValue());
         }
         SharesInfo sharesInfo = cpuResourceAllocation.getShares();
         setSharesOnHw(allocationBuilder, sharesInfo);
         if (!allocationBuilder.isDefault()) {
            allocationBuilder.finishAndAdd();
         }
      }
      // Memory is carried in MB on both sides, so no unit conversion is applied here.
      Long memoryMB = vmCompute.getMemory();
      if (isVmSpecLongSet(memoryMB)) {
         hardwareBuilder.setMemoryMb(memoryMB.intValue());
      }
      // Memory allocation follows the same steps as the CPU allocation above, on a separate
      // builder.
      MemoryResourceAllocation memoryResourceAllocation =
            vmCompute.getMemoryResourceAllocation();
      if (memoryResourceAllocation != null) {
         AllocationBuilder allocationBuilder = hardwareBuilder.beginMemoryAllocation();
         Long reservation = memoryResourceAllocation.getReservation();
         if (isVmSpecLongSet(reservation)) {
            allocationBuilder.setReservation(reservation.intValue());
         }
         Long limit = memoryResourceAllocation.getLimit();
         if (isVmSpecLongSet(limit)) {
            allocationBuilder.setLimit(limit.intValue());
         }
         SharesInfo sharesInfo = memoryResourceAllocation.getShares();
         setSharesOnHw(allocationBuilder, sharesInfo);
         if (!allocationBuilder.isDefault()) {
            allocationBuilder.finishAndAdd();
         }
      }
   }

   /**
    * A null shares object leaves both the level and the count untouched. Otherwise the level is
    * mapped through the inverse enum table and the share count is set only when it is present.
    */
   private void setSharesOnHw(AllocationBuilder hwBuilder, SharesInfo sharesInfo) {
      if (sharesInfo != null) {
         SharesInfo.SharesLevel level = sharesInfo.getLevel();
         SharesLevel hwSharesLevel = HardwareDeviceEnums.getSharesLevelInverse(level);
         hwBuilder.setSharesLevel(hwSharesLevel);
         Long shares = sharesInfo.getShares();
         if (shares != null) {
            hwBuilder.setShares(shares.intValue());
         }
      }
   }

   /**
    * A null slot number leaves the builder's slot unset rather than writing a value.
    */
   private void setPciSlotNumberOnHw(PciSlotAwareBuilder hwBuilder, Long pciSlotNumber) {
      if (pciSlotNumber != null) {
         hwBuilder.setPciSlotNumber(pciSlotNumber.intValue());
      }
   }

   /**
    * A null flag leaves the builder's start-connected value at its default.
    */
   private void setStartConnectedOnHw(ConnectedAwareBuilder hwBuilder, Boolean connected) {
      if (connected != null) {
         hwBuilder.setStartConnected(connected);
      }
   }

   /**
    * The spec lists no IDE controllers, so they are inferred from the device ids of disks and
    * cdroms that start with the IDE prefix. One controller is created per distinct bus number; for
    * example, devices on buses 0, 0 and 1 give two controllers. Each is registered under prefix
    * plus bus number, so later parent-id lookups from those devices find it.
    */
   private void addIDEControllersToHwModel(
         VirtualMachineSpec vmSpec,
         HardwareBuilder hardwareBuilder,
         OvfHardwareExportContext hwCtx) {
      final DiskControllerType ideType = DiskControllerType.IDE;
      final String idePrefix =
            HardwareDevicePrefixes.getDiskControllerPrefix(ideType, null);
      // Gather the deviceIds of all disks and cdroms
      final Collection<String> deviceIds = new ArrayList<String>();
      final VmStorageModel vmStorage = vmSpec.getVmStorage();
      if (vmStorage != null) {
         final Map<String, DiskModel> disks = vmStorage.getDisks();
         if (disks != null) {
            deviceIds.addAll(disks.keySet());
         }
      }
      final Map<String, CdromModel> cdroms = vmSpec.getCdroms();
      if (cdroms != null) {
         deviceIds.addAll(cdroms.keySet());
      }
      // Extract bus numbers of all IDE devices
      final Set<Integer> ideBusNumbers = new HashSet<Integer>();
      for (String deviceId : deviceIds) {
         // Devices on other controller types are ignored here; their controllers come from
         // addDiskControllersToHwModel.
         if (deviceId.startsWith(idePrefix)) {
            final int ideBusNumber = DeviceIdUtils.getMajor(deviceId);
            ideBusNumbers.add(ideBusNumber);
         }
      }
      // Create IDE controllers on requested bus numbers
      for (int ideBusNumber : ideBusNumbers) {
         // Each IDE controller gets only a bus number and a type, since nothing else about it is
         // known from the spec.
         DiskControllerBuilder diskControllerBuilder =
               hardwareBuilder.beginDiskController();
         diskControllerBuilder.setBusNumber(ideBusNumber);
         diskControllerBuilder.setType(ideType);
         DiskControllerReference diskControllerReference =
               diskControllerBuilder.finishAndAdd();
         // 1:1 mapping between IDE controller and bus, can invent this
         final String deviceId = idePrefix + ideBusNumber;
         hwCtx.addedDiskController(deviceId, diskControllerReference);
         recordNewDevice(hwCtx, deviceId, diskControllerReference);
      }
   }

   /**
    * The VM-level storage group name is set from the VM's profile first; addDisksToHwModel may
    * later overwrite it or move the profiles down to single disks.
    */
   private void addVmStorageToHwModel(
         VirtualMachineSpec vmSpec,
         HardwareBuilder hardwareBuilder,
         OvfHardwareExportContext hwCtx) {
      final VmStorageModel vmStorage = vmSpec.getVmStorage();
      if (vmStorage == null) {
         return;
      }
      final String storageProfileId = vmStorage.getStorageProfileId();
      if (storageProfileId != null) {
         final String storageProfileName = hwCtx.getStorageProfileName(storageProfileId);
         hardwareBuilder.setStorageGroupName(storageProfileName);
      }
      addDiskControllersToHwModel(vmStorage, hardwareBuilder, hwCtx);
      addDisksToHwModel(vmStorage, hardwareBuilder, hwCtx);
   }

   /**
    * Turns each spec controller into a model controller with a mapped type, an optional subtype, a
    * bus number taken from the device id and an optional PCI slot, then registers it for the disk
    * lookups that follow. A device id with no valid bus number yields a malformed-device-id
    * warning and that controller is skipped.
    */
   private void addDiskControllersToHwModel(
         VmStorageModel vmStorage,
         HardwareBuilder hardwareBuilder,
         OvfHardwareExportContext hwCtx) {
      final Map<String, DiskControllerModel> diskControllerMap =
            vmStorage.getDiskControllers();
      if (diskControllerMap == null) {
         return;
      }
      Collection<DiskControllerModel> diskControllers = diskControllerMap.values();
      for (DiskControllerModel diskController : diskControllers) {
         DiskControllerBuilder diskControllerBuilder =
               hardwareBuilder.beginDiskController();
         String deviceId = diskController.getDeviceId();
         DiskControllerModel.DiskControllerType diskControllerType =
               diskController.getType();
         DiskControllerType hwType =
               HardwareDeviceEnums.getDiskControllerTypeInverse(diskControllerType);
         // Only checked when assertions are enabled; a type with no mapping then reaches setType
         // as null.
         assert (hwType != null) : "Got null hw-type for disk controller " + deviceId +
               " of type " + diskControllerType;
         diskControllerBuilder.setType(hwType);
         DiskControllerSubType hwSubType =
               HardwareDeviceEnums.getDiskControllerTypeInverseSub(diskControllerType);
         if (hwSubType != null) {
            diskControllerBuilder.setSubType(hwSubType);
         }
         // The bus number comes from the controller's own device id, not from the model, so a
         // malformed id such as one with no number skips the controller.
         int busNumber = DeviceIdUtils.getMajor(deviceId);
         if (!DeviceIdUtils.isValid(busNumber)) {
            logger.warn("Could not extract bus number from device id {0}", deviceId);
            hwCtx.getExportResult().addWarning(
                  OvfIssue.createMalformedDeviceIdIssue(deviceId));
            continue;
         }
         diskControllerBuilder.setBusNumber(busNumber);
         Long pciSlotNumber = diskController.getPciSlotNumber();
         if (pciSlotNumber != null) {
            diskControllerBuilder.setPciSlotNumber(pciSlotNumber.intValue());
         }
         DiskControllerReference diskControllerReference =
               diskControllerBuilder.finishAndAdd();
         hwCtx.addedDiskController(deviceId, diskControllerReference);
         recordNewDevice(hwCtx, deviceId, diskControllerReference);
      }
   }

   /**
    * @return true if and only if the <code>builder</code> was populated.
    */
   private boolean populateDiskControllerAwareBuilder(
         DiskControllerAwareBuilder builder,
         String deviceId,
         OvfHardwareExportContext hwCtx) {
      // The unit number comes from the device id. The controller is looked up by the parent device
      // id among controllers registered for the current VM only, since the map is cleared on every
      // push. Either failure records a warning and returns false, and the caller then skips the
      // device.
      int unitNumber = DeviceIdUtils.getMinor(deviceId);
      if (!DeviceIdUtils.isValid(unitNumber)) {
         logger.warn("Could not derive unit number from {0}", deviceId);
         hwCtx.getExportResult().addWarning(
               OvfIssue.createMalformedDeviceIdIssue(deviceId));
         return false;
      }
      builder.setUnitNumber(unitNumber);
      String ctrlDeviceId = DeviceIdUtils.getParentDeviceId(deviceId);
      DiskControllerReference ctrlReference = hwCtx.getDiskController(ctrlDeviceId);
      if (ctrlReference == null) {
         logger.warn("Failed to look up controller with id {0} referred to from {1}",
               ctrlDeviceId, deviceId);
         hwCtx.getExportResult().addWarning(
               OvfIssue.createNoSuchControllerIssue(ctrlDeviceId, deviceId));
         return false;
      }
      builder.setDiskControllerReference(ctrlReference);
      return true;
   }

   /**
    * Finds the device URL that the export context holds for the key and wraps it as a transfer
    * item with a single file entry carrying the URL and SSL thumbprint. With no URL it returns
    * null, and addFile turns that into a warning.
    */
   private OvfTransferItem createOvfTransferItem(
         OvfExportContext ctx,
         String deviceKey,
         String fileName,
         FileType fileType) {
      final DeviceUrl deviceUrl = ctx.getDeviceUrl(deviceKey);
      if (deviceUrl == null) {
         return null;
      }
      long fileSize;
      if (deviceUrl.getFileSize() != null) {
         fileSize = deviceUrl.getFileSize();
      } else {
         // Leading to unknown total size
         fileSize = -1;
      }
      OvfFileItem fileItem = new OvfFileItem(fileName, fileSize);
      fileItem.setUri(URI.create(deviceUrl.getUrl()));
      fileItem.setSslCertificateThumbprint(deviceUrl.getSslThumbprint());
      return new OvfTransferItem(deviceKey, fileType, Collections.singletonList(fileItem));
   }

   /**
    * Registers the transfer item with the export result and adds an image to the device builder,
    * named with the issued file name and sized from the transfer item. With no matching URL it
    * records an unmatched-file warning and returns, and the device is still added, but without an
    * image.
    */
   private void addFile(
         String deviceId,
         String deviceKey,
         String fileName,
         FileType fileType,
         ImageAwareBuilder target,
         OvfHardwareExportContext hwCtx) {
      final OvfTransferItem transferItem =
            createOvfTransferItem(hwCtx.getExportContext(), deviceKey, fileName, fileType);
      if (transferItem == null) {
         logger.warn("No matching device url entry for {0}, skipping transfer item",
               deviceKey);
         final OvfIssue issue = OvfIssue.createUnmatchedExportFileIssue(deviceKey);
         hwCtx.getExportResult().addWarning(issue);
         return;
      }
      hwCtx.getExportResult().addTransferItem(transferItem);
      logger.debug("Added OVF transfer item: {0}", transferItem);
      ImageBuilder imageBuilder = target.beginImage();
      imageBuilder.setName(fileName);
      // Taking index 0 always works here because createOvfTransferItem always builds a one-element
      // file list.
      imageBuilder.setSize(transferItem.getFileItems().get(0).getSizeInBytes());
      imageBuilder.finishAndAdd();
   }

   /**
    * Builds the device-URL key from the type and subtype of the device's controller. Callers only
    * reach it after populateDiskControllerAwareBuilder has succeeded, so the controller lookup
    * here finds the same controller.
    */
   private String createExportKey(OvfHardwareExportContext hwCtx, String deviceId) {
      String ctrlDeviceId = DeviceIdUtils.getParentDeviceId(deviceId);
      DiskControllerReference diskControllerReference =
            hwCtx.getDiskController(ctrlDeviceId);
      assert (diskControllerReference != null) : "No disk controller " + ctrlDeviceId +
            " referred to by " + deviceId;
      DiskControllerType type = diskControllerReference.getType();
      DiskControllerSubType subType = diskControllerReference.getSubType();
      String deviceKey = createDeviceKey(hwCtx, deviceId, type, subType);
      return deviceKey;
   }

   /**
    * Disks are ordered by device id, so file numbers follow that order. The distinct profile ids
    * of all disks plus the VM's are collected. If only one value remains, it is set at VM level
    * and no disk gets its own group; otherwise each disk with a profile gets its own group. For
    * example, VM P with disks P and P gives {P}, so only the VM has group P; disks P and Q give
    * per-disk groups.
    */
   private void addDisksToHwModel(
         VmStorageModel vmStorage,
         HardwareBuilder hardwareBuilder,
         OvfHardwareExportContext hwCtx) {
      final Map<String, DiskModel> diskMap = vmStorage.getDisks();
      if (diskMap == null) {
         return;
      }
      List<DiskModel> disks = DeviceIdCompareUtil.getOrderedList(diskMap);
      Set<String> distinctStorageProfileIds = new HashSet<String>();
      for (DiskModel disk : disks) {
         String storageProfileId = disk.getStorageProfile();
         distinctStorageProfileIds.add(storageProfileId);
      }
      // Adding the VM's id counts it as one of the distinct values; with no disks at all the set
      // holds just that id, so its size is one.
      distinctStorageProfileIds.add(vmStorage.getStorageProfileId());
      boolean sameStorageProfile = distinctStorageProfileIds.size() == 1;
      if (sameStorageProfile) {
         assertPullUpStorageProfile();
         String storageProfileId = distinctStorageProfileIds.iterator().next();
         // HashSet accepts null, so when neither the VM nor any disk has a profile the single
         // value is null and the VM group name is cleared.
         if (storageProfileId != null) {
            final String storageProfileName =
                  hwCtx.getStorageProfileName(storageProfileId);
            hardwareBuilder.setStorageGroupName(storageProfileName);
         } else {
            if (assertDiskBeatsVmStorageProfile()) {
               hardwareBuilder.setStorageGroupName(null);
            }
         }
      }
      for (DiskModel disk : disks) {
         DiskBuilder diskBuilder = hardwareBuilder.beginDisk();
         String deviceId = disk.getDeviceId();
         // A disk whose unit number or controller cannot be resolved is skipped, and the builder
         // begun for it is never finished.
         if (!populateDiskControllerAwareBuilder(diskBuilder, deviceId, hwCtx)) {
            continue;
         }
         Long capacityInBytes = disk.getCapacity();
         if (capacityInBytes != null) {
            diskBuilder.setCapacity(capacityInBytes);
         }
         assertDiskMissPopulatedSize();
         // The key is built before the file name is issued; the name is issued even if no device
         // URL matches, so the numbering then skips one.
         String deviceKey = createExportKey(hwCtx, deviceId);
         String fileName = hwCtx.issueFileName("vmdk");
         addFile(deviceId, deviceKey, fileName, FileType.DISK, diskBuilder, hwCtx);
         // Per-disk group names are set only in the mixed case; in the single-profile case the
         // VM-level name set above stands for every disk.
         if (!sameStorageProfile) {
            String storageProfileId = disk.getStorageProfile();
            if (storageProfileId != null) {
               final String storageProfileName =
                     hwCtx.getStorageProfileName(storageProfileId);
               diskBuilder.setStorageGroupName(storageProfileName);
            }
         } else {
            assertPullUpStorageProfile();
         }
         HardwareReference<?> diskReference = diskBuilder.finishAndAdd();
         recordNewDevice(hwCtx, deviceId, diskReference);
      }
   }

   /**
    * NICs are ordered by device id and each gets its position as its ordinal; import rebuilds
    * device ids from the ordinal as "ethernet" plus the number. Any exception from the network
    * lookup falls back to the raw connection value, and MAC addresses are copied only when
    * PRESERVE_MAC is among the export flags.
    */
   private void addVmNetworkingToHwModel(
         VirtualMachineSpec vmSpec,
         HardwareBuilder hardwareBuilder,
         OvfHardwareExportContext hwCtx) {
      final VmNetworkingModel vmNetworking = vmSpec.getVmNetworking();
      if (vmNetworking == null) {
         return;
      }
      final Map<String, NicModel> nicsMap = vmNetworking.getNics();
      if (nicsMap == null) {
         return;
      }
      final List<NicModel> nics = DeviceIdCompareUtil.getOrderedList(nicsMap);
      final boolean includeMac = hwCtx.getExportContext().hasExportFlag(EXPORT_FLAG_PRESERVE_MAC);
      for (int i = 0; i < nics.size(); i++) {
         NicModel nic = nics.get(i);
         NetworkAdapterBuilder nwBuilder = hardwareBuilder.beginNetworkAdapter();
         nwBuilder.setOrdinal(i);
         NicModel.NicType nicType = nic.getType();
         if (nicType != null) {
            NetworkAdapterType hwType = HardwareDeviceEnums.getNicTypeInverse(nicType);
            nwBuilder.setType(hwType);
         }
         String connection = nic.getConnection();
         if (connection != null) {
            String networkName;
            try {
               networkName = vimUtil.getNetworkName(connection);
            } catch (Exception e) {
               logger.warn(e, "Could not get name for network {0}", connection);
               // Fall back to the raw connection value
               networkName = connection;
            }
            nwBuilder.setNetworkName(networkName);
         }
         final Boolean connected = nic.getStartConnected();
         if (connected != null) {
            nwBuilder.setStartConnected(connected);
         }
         final String macAddress = nic.getMacAddress();
         if (macAddress != null && includeMac) {
            nwBuilder.setMacAddress(macAddress);
         }
         setPciSlotNumberOnHw(nwBuilder, nic.getPciSlotNumber());
         final Boolean allowGuestControl = nic.getAllowGuestControl();
         if (allowGuestControl != null) {
            nwBuilder.setAllowGuestControl(allowGuestControl);
         }
         final Boolean wakeOnLanEnabled = nic.getWakeOnLanEnabled();
         if (wakeOnLanEnabled != null) {
            nwBuilder.setWakeOnLanEnabled(wakeOnLanEnabled);
         }
         HardwareReference<?> nwRef = nwBuilder.finishAndAdd();
         final String deviceId = nic.getDeviceId();
         recordNewDevice(hwCtx, deviceId, nwRef);
      }
   }

   /**
    * Creates one model controller per NVDIMM controller with its bus number, and returns the
    * references keyed by the same device-key strings, so that addNvdimmToHwModel can link each
    * NVDIMM to its controller.
    */
   private Map<String, HardwareReference<NvdimmController>> addNvdimmControllerToHwModel(
         Map<String, VirtualNVDIMMController> nvdimmControllerMap,
         HardwareBuilder hardwareBuilder,
         OvfHardwareExportContext hwCtx) {
      Map<String, HardwareReference<NvdimmController>> referenceMap =
            new HashMap<String, HardwareReference<NvdimmController>>();
      for (String deviceId : nvdimmControllerMap.keySet()) {
         VirtualNVDIMMController controller = nvdimmControllerMap.get(deviceId);
         NvdimmControllerBuilder controllerBuilder =
               hardwareBuilder.beginNvdimmController();
         controllerBuilder.setBusNumber(controller.getBusNumber());
         HardwareReference<NvdimmController> ref = controllerBuilder.finishAndAdd();
         referenceMap.put(deviceId, ref);
         recordNewDevice(hwCtx, deviceId, ref);
      }
      return referenceMap;
   }

   /**
    * Links each NVDIMM to its controller through the controller key turned into a string, matching
    * the keys built in addNvmToHwModel; an unknown key records a warning and skips that NVDIMM.
    * Capacity goes from MB to bytes, so 16 becomes 16 * 1024 * 1024 = 16777216.
    */
   private void addNvdimmToHwModel(
         Map<String, VirtualNVDIMM> nvdimmMap,
         Map<String, HardwareReference<NvdimmController>> controllers,
         HardwareBuilder hardwareBuilder,
         OvfHardwareExportContext hwCtx) {
      for (String deviceId : nvdimmMap.keySet()) {
         VirtualNVDIMM nvdimm = nvdimmMap.get(deviceId);
         NvdimmBuilder nvdimmBuilder = hardwareBuilder.beginNvdimm();
         String controllerKey = nvdimm.getControllerKey().toString();
         if (controllers.containsKey(controllerKey)) {
            nvdimmBuilder.setControllerReference(controllers.get(controllerKey));
            nvdimmBuilder.setUnitNumber(nvdimm.getUnitNumber());
            nvdimmBuilder.setCapacity(nvdimm.getCapacityInMB() * 1024 * 1024);
         } else {
            logger.warn("Failed to look up controller with id {0} referred to from {1}",
                  controllerKey, deviceId);
            hwCtx.getExportResult().addWarning(
                  OvfIssue.createNoSuchControllerIssue(controllerKey, deviceId));
            continue;
         }
         // The device-URL key has the form "<path>/<type><bus>:<unit>", with the NVDIMM controller
         // type string and the linked controller's bus number.
         String deviceKey =
               createDeviceKey(
                     hwCtx,
                     ControllerTypeToVimType.getNVDIMMControllerType(),
                     controllers.get(controllerKey).getEntity().getBusNumber(),
                     nvdimm.getUnitNumber());
         // NVDIMM content is exported as a disk file, with a disk file name and FileType.DISK.
         String fileName = hwCtx.issueFileName("vmdk");
         addFile(deviceId, deviceKey, fileName, FileType.DISK, nvdimmBuilder, hwCtx);
         HardwareReference<?> ref = nvdimmBuilder.finishAndAdd();
         recordNewDevice(hwCtx, deviceId, ref);
      }
   }

   /**
    * Needs PMEM_SUPPORT and reads the devices from the ConfigInfo, not the spec, so vmInfo and its
    * hardware must be present. Controllers and NVDIMMs are split into two TreeMaps keyed by the
    * device key as a string; such keys sort as text, so "10" comes before "9".
    */
   private void addNvmToHwModel(
         ConfigInfo vmInfo,
         HardwareBuilder hardwareBuilder,
         OvfHardwareExportContext hwCtx) {
      if (!featureManager.isEnabled(Feature.PMEM_SUPPORT)) {
         return;
      }
      VirtualDevice[] devices = vmInfo.getHardware().getDevice();
      Map<String, VirtualNVDIMMController> nvdimmControllerMap =
            new TreeMap<String, VirtualNVDIMMController>();
      Map<String, VirtualNVDIMM> nvdimmMap = new TreeMap<String, VirtualNVDIMM>();
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualNVDIMMController) {
            VirtualNVDIMMController controller = (VirtualNVDIMMController) device;
            nvdimmControllerMap.put(Integer.toString(controller.getKey()), controller);
         } else if (device instanceof VirtualNVDIMM) {
            VirtualNVDIMM nvdimm = (VirtualNVDIMM) device;
            nvdimmMap.put(Integer.toString(nvdimm.getKey()), nvdimm);
         }
      }
      Map<String, HardwareReference<NvdimmController>> referenceMap =
            addNvdimmControllerToHwModel(nvdimmControllerMap, hardwareBuilder, hwCtx);
      addNvdimmToHwModel(nvdimmMap, referenceMap, hardwareBuilder, hwCtx);
   }

   /**
    * Cdroms come after storage because they look up the IDE and other controllers registered
    * there.
    */
   private void addVmDevicesToHwModel(
         VirtualMachineSpec vmSpec,
         HardwareBuilder hardwareBuilder,
         OvfHardwareExportContext hwCtx) {
      addCdromsToHwModel(vmSpec.getCdroms(), hardwareBuilder, hwCtx);
      addFloppiesToHwModel(vmSpec.getFloppies(), hardwareBuilder, hwCtx);
      addParallelPortsToHwModel(vmSpec.getParallelPorts(), hardwareBuilder, hwCtx);
      addSerialPortsToHwModel(vmSpec.getSerialPorts(), hardwareBuilder, hwCtx);
      addUsbControllersToHwModel(vmSpec.getUsbControllers(), hardwareBuilder, hwCtx);
      addVideoCardsToHwModel(vmSpec.getVideoCard(), hardwareBuilder);
      addSoundCardsToHwModel(vmSpec.getSoundCard(), hardwareBuilder);
   }

   /**
    * Cdroms are taken in the map's own order, not sorted like disks. Every cdrom is exported as a
    * CD drive with a subtype mapped from its spec. Those with no spec or an ISO spec also get an
    * ISO file transfer item, and a cdrom whose device id does not resolve to a controller is
    * skipped.
    */
   private void addCdromsToHwModel(
         Map<String, CdromModel> cdromMap,
         HardwareBuilder hardwareBuilder,
         OvfHardwareExportContext hwCtx) {
      if (cdromMap == null) {
         return;
      }
      Collection<CdromModel> cdroms = cdromMap.values();
      for (CdromModel cdrom : cdroms) {
         final DriveBuilder driveBuilder = hardwareBuilder.beginDrive();
         final String deviceId = cdrom.getDeviceId();
         if (!populateDiskControllerAwareBuilder(driveBuilder, deviceId, hwCtx)) {
            continue;
         }
         final Boolean startConnected = cdrom.getStartConnected();
         if (startConnected != null) {
            driveBuilder.setStartConnected(startConnected);
         }
         driveBuilder.setType(DriveType.CD);
         final CdromSpec spec = cdrom.getSpec();
         if (spec != null) {
            DriveSubType driveSubType = HardwareDeviceEnums.getCdromSpecInverse(spec);
            driveBuilder.setSubType(driveSubType);
         }
         // Simplification: With no spec, we'll take it as was mapped to an ISO file
         if (spec == null || CdromSpec.Type.ISO.equals(spec.getType())) {
            String deviceKey = createExportKey(hwCtx, deviceId);
            String fileName = hwCtx.issueFileName("iso");
            addFile(deviceId, deviceKey, fileName, FileType.CONTENT, driveBuilder, hwCtx);
         }
         HardwareReference<?> driveRef = driveBuilder.finishAndAdd();
         recordNewDevice(hwCtx, deviceId, driveRef);
      }
   }

   /**
    * Floppies are ordered by device id and each gets its position as its bus number, so the second
    * floppy has bus 1; import rebuilds the id as "floppy" plus the bus. Only image-backed floppies
    * get a file, whose key comes from createFloppyDeviceKey.
    */
   private void addFloppiesToHwModel(
         Map<String, FloppyModel> floppyMap,
         HardwareBuilder hardwareBuilder,
         OvfHardwareExportContext hwCtx) {
      if (floppyMap == null) {
         return;
      }
      List<FloppyModel> floppies = DeviceIdCompareUtil.getOrderedList(floppyMap);
      for (int i = 0; i < floppies.size(); i++) {
         final FloppyModel floppy = floppies.get(i);
         final String deviceId = floppy.getDeviceId();
         final FloppyBuilder floppyBuilder = hardwareBuilder.beginFloppy();
         floppyBuilder.setBusNumber(i);
         final FloppySpec floppySpec = floppy.getSpec();
         if (floppySpec != null) {
            final FloppyType hwType = HardwareDeviceEnums.getFloppySpecInverse(floppySpec);
            floppyBuilder.setType(hwType);
            final FloppySpec.Type type = floppySpec.getType();
            if (FloppySpec.Type.IMAGE.equals(type)) {
               String deviceKey = createFloppyDeviceKey(hwCtx, deviceId);
               String fileName = hwCtx.issueFileName("flp");
               addFile(deviceId, deviceKey, fileName, FileType.CONTENT,
                     floppyBuilder, hwCtx);
            }
         }
         final Boolean startConnected = floppy.getStartConnected();
         if (startConnected != null) {
            floppyBuilder.setStartConnected(startConnected);
         }
         HardwareReference<?> floppyRef = floppyBuilder.finishAndAdd();
         recordNewDevice(hwCtx, deviceId, floppyRef);
      }
   }

   /**
    * Parallel ports are ordered by device id and numbered by their position as unit number; import
    * rebuilds their ids as "parallel" plus that unit.
    */
   private void addParallelPortsToHwModel(
         Map<String, ParallelPortModel> parallelPortMap,
         HardwareBuilder hardwareBuilder,
         OvfHardwareExportContext hwCtx) {
      if (parallelPortMap == null) {
         return;
      }
      List<ParallelPortModel> parallelPorts =
            DeviceIdCompareUtil.getOrderedList(parallelPortMap);
      for (int i = 0; i < parallelPorts.size(); i++) {
         ParallelPortModel parallelPort = parallelPorts.get(i);
         final ParallelPortBuilder parallelPortBuilder =
               hardwareBuilder.beginParallelPort();
         parallelPortBuilder.setUnitNumber(i);
         setStartConnectedOnHw(parallelPortBuilder, parallelPort.getStartConnected());
         HardwareReference<?> ref = parallelPortBuilder.finishAndAdd();
         final String deviceId = parallelPort.getDeviceId();
         recordNewDevice(hwCtx, deviceId, ref);
      }
   }

   /**
    * Serial ports follow the same position numbering as parallel ports and also carry the
    * yield-on-poll flag when it is set.
    */
   private void addSerialPortsToHwModel(
         Map<String, SerialPortModel> serialPortMap,
         HardwareBuilder hardwareBuilder,
         OvfHardwareExportContext hwCtx) {
      if (serialPortMap == null) {
         return;
      }
      List<SerialPortModel> serialPorts =
            DeviceIdCompareUtil.getOrderedList(serialPortMap);
      for (int i = 0; i < serialPorts.size(); i++) {
         SerialPortModel serialPort = serialPorts.get(i);
         final SerialPortBuilder serialPortBuilder = hardwareBuilder.beginSerialPort();
         serialPortBuilder.setUnitNumber(i);
         setStartConnectedOnHw(serialPortBuilder, serialPort.getStartConnected());
         final Boolean yieldOnPoll = serialPort.getYieldOnPoll();
         if (yieldOnPoll != null) {
            serialPortBuilder.setYieldOnPoll(yieldOnPoll);
         }
         HardwareReference<?> ref = serialPortBuilder.finishAndAdd();
         final String deviceId = serialPort.getDeviceId();
         recordNewDevice(hwCtx, deviceId, ref);
      }
   }

   /**
    * The spec map is keyed by controller type name, the same way addUsbControllersToSpec builds
    * it. More than three entries means no USB controllers are exported at all. A UHCI controller
    * is exported on its own only when there is no EHCI; with EHCI, the UHCI slot is folded into
    * the EHCI entry. XHCI is always exported on its own.
    */
   private void addUsbControllersToHwModel(
         Map<String, UsbControllerModel> usbControllerMap,
         HardwareBuilder hardwareBuilder,
         OvfHardwareExportContext hwCtx) {
      if (usbControllerMap == null || usbControllerMap.size() == 0) {
         return;
      }
      if (usbControllerMap.size() > 3) {
         logger.warn("Error exporting HW OVF for {0} ({1}), skipping", hwCtx.getTree()
               .getName(), hwCtx.getTree().getOvfId());
         return;
      }
      final UsbControllerModel usbUhciController =
            usbControllerMap.get(UsbControllerModel.UsbControllerType.UHCI.name());
      final UsbControllerModel usbEhciController =
            usbControllerMap.get(UsbControllerModel.UsbControllerType.EHCI.name());
      final UsbControllerModel usbXhciController =
            usbControllerMap.get(UsbControllerModel.UsbControllerType.XHCI.name());
      if (usbUhciController != null
            && (usbEhciController == null)) {
         addUsbControllerToHwModel(usbUhciController, null, hardwareBuilder);
      }
      if (usbXhciController != null) {
         addUsbControllerToHwModel(usbXhciController, null, hardwareBuilder);
      }

      // For example, UHCI at slot 3 with EHCI at slot 4 gives one EHCI controller in the model
      // whose EHCI slot is 4 and whose main PCI slot is 3.
      if (usbEhciController != null) {
         addUsbControllerToHwModel(usbEhciController, usbUhciController, hardwareBuilder);
      }
   }

   /**
    * For EHCI, the EHCI slot comes from the EHCI model, while the main PCI slot comes from the
    * companion UHCI, or is -1 when there is none. Any other type uses its own PCI slot as the main
    * slot.
    */
   private void addUsbControllerToHwModel(
         UsbControllerModel usbController,
         UsbControllerModel usbUhciController,
         HardwareBuilder hardwareBuilder) {
      final USBControllerBuilder usbControllerBuilder = hardwareBuilder.beginUSBController();
      if (UsbControllerModel.UsbControllerType.EHCI.equals(usbController.getType())) {
         final Long ehciPciSlotNumber = usbController.getPciSlotNumber();
         if (ehciPciSlotNumber != null) {
            usbControllerBuilder.setEhciPciSlotNumber(ehciPciSlotNumber.intValue());
         }
         if (usbUhciController != null) {
            setPciSlotNumberOnHw(usbControllerBuilder,
                  usbUhciController.getPciSlotNumber());
         }
         else {
            usbControllerBuilder.setPciSlotNumber(-1);
         }
      } else {
         setPciSlotNumberOnHw(usbControllerBuilder, usbController.getPciSlotNumber());
      }
      final USBControllerType hwType =
            HardwareDeviceEnums.getUsbControllerTypeInverse(usbController.getType());
      usbControllerBuilder.setType(hwType);
      usbControllerBuilder.finishAndAdd();
   }

   /**
    * Each video card field is copied only when set, with the Long sizes in KB narrowed to int.
    */
   private void addVideoCardsToHwModel(
         VideoCardModel videoCard,
         HardwareBuilder hardwareBuilder) {
      if (videoCard != null) {
         final VideoCardBuilder videoCardBuilder = hardwareBuilder.beginVideoCard();
         Boolean enable3dSupport = videoCard.getEnable3dSupport();
         if (enable3dSupport != null) {
            videoCardBuilder.setEnable3d(enable3dSupport);
         }
         Long graphicsMemSize = videoCard.getGraphicsMemory();
         if (graphicsMemSize != null) {
            videoCardBuilder.setGraphicsMemorySizeInKB(graphicsMemSize.intValue());
         }
         Long videoRamSize = videoCard.getVideoRam();
         if (videoRamSize != null) {
            videoCardBuilder.setVideoRamSizeInKB(videoRamSize.intValue());
         }
         Long numDisplays = videoCard.getNumDisplays();
         if (numDisplays != null) {
            videoCardBuilder.setNumDisplays(numDisplays.intValue());
         }
         Boolean useAutoDetect = videoCard.getAutoDetect();
         if (useAutoDetect != null) {
            videoCardBuilder.setUseAutoDetect(useAutoDetect);
         }
         // The render type is only exported when a rendering mode is set
         VideoCardModel.RenderingMode use3dRenderer = videoCard.getRenderingMode();
         if (use3dRenderer != null) {
            VideoCardRenderType hwRenderType =
                  HardwareDeviceEnums.getVideoCardRenderTypeInverse(use3dRenderer);
            videoCardBuilder.setRenderType(hwRenderType);
         }
         videoCardBuilder.finishAndAdd();
      }
   }

   /**
    * The sound card type and PCI slot are each copied only when present; with no sound card
    * nothing is added.
    */
   private void addSoundCardsToHwModel(
         SoundCardModel soundCard,
         HardwareBuilder hardwareBuilder) {
      if (soundCard != null) {
         final SoundCardBuilder soundCardBuilder = hardwareBuilder.beginSoundCard();
         SoundCardModel.SoundCardType type = soundCard.getType();
         if (type != null) {
            SoundCardType hwType = HardwareDeviceEnums.getSoundCardTypeInverse(type);
            soundCardBuilder.setType(hwType);
         }
         setPciSlotNumberOnHw(soundCardBuilder, soundCard.getPciSlotNumber());
         soundCardBuilder.finishAndAdd();
      }
   }

   /**
    * Advertises only PRESERVE_MAC with its localized description; BIOS_UUID is honoured when given
    * but is not listed here.
    */
   @Override
   public List<ExportFlagTypes.Info> getExportFlags() {
      final ExportFlagTypes.Info flag = new ExportFlagTypes.Info();
      flag.setOption(EXPORT_FLAG_PRESERVE_MAC);
      final LocalizableMessage description =
            MessageKeys.export_flag_preserve_mac.getLocalizable();
      flag.setDescription(description);
      return Collections.singletonList(flag);
   }

   /**
    * Builds the import context, walks the tree, checks that pushes and pops balanced, and returns
    * the result that collected the transfer items and the issues found along the way.
    */
   public OvfImportResult importFromOvfSync(OvfImportContext ctx) {
      final EnvelopeElement envelope = ctx.getEnvelope();
      final VAppTree root = ctx.getTree();
      final ContentElement content = envelope.getContent();
      final OvfHardwareImportContext hwCtx = createHardwareImportContext(ctx);
      importFromOvf(root, content, hwCtx);
      hwCtx.assertHierarchyEmpty();
      return hwCtx.getImportResult();
   }

   /**
    * The DatastoreMappingParams must be among the parameters. The top-level target fields form the
    * global disk setting, and each disk group adds a setting under its name, with a later group of
    * the same name replacing an earlier one. Both providers are fetched with NullIssuesCallback,
    * so lookup warnings are dropped here, whereas validateTargetSync records them.
    */
   private OvfHardwareImportContext createHardwareImportContext(OvfImportContext ctx) {
      final OvfHardwareImportContext hwCtx = new OvfHardwareImportContext(ctx);
      final Map<String, DiskSetting> groupNameToDiskSetting =
            new HashMap<String, DiskSetting>();
      final TargetInfo targetInfo = ctx.getTargetInfo();
      final DatastoreMappingParams datastoreParams =
            getOvfParameter(ctx, DatastoreMappingParams.class);
      // Only checked when assertions are enabled; the following line dereferences the parameters.
      assert (datastoreParams != null) : "No OvfDatastoreMappingParams in addVmStorageToSpec";
      String targetProfileId = datastoreParams.getTargetProfile();
      String targetDatastoreId = datastoreParams.getTargetDatastore();
      DiskProvisioningType targetProvisioningType =
            datastoreParams.getTargetProvisioningType();
      final DiskSetting targetDiskSetting =
            new DiskSetting(targetProfileId, targetDatastoreId, targetProvisioningType);
      List<DatastoreDiskGroup> diskGroups = datastoreParams.getDiskGroups();
      if (diskGroups != null) {
         for (DatastoreDiskGroup diskGroup : diskGroups) {
            String groupName = diskGroup.getName();
            String groupProfile = diskGroup.getTargetProfile();
            String groupDatastoreId = diskGroup.getTargetDatastore();
            DiskProvisioningType groupProvisioningType =
                  diskGroup.getTargetProvisioningType();
            final DiskSetting diskSetting =
                  new DiskSetting(groupProfile, groupDatastoreId, groupProvisioningType);
            groupNameToDiskSetting.put(groupName, diskSetting);
         }
      }
      hwCtx.setDiskSetting(targetDiskSetting);
      hwCtx.setGroupNameToDiskSetting(groupNameToDiskSetting);
      final IssuesCallback callback = NullIssuesCallback.getInstance();
      final HardwareConfigurationProvider hwConfigProvider =
            hwConfigLookup.getProvider(targetInfo, callback);
      assert (hwConfigProvider != null) : "Got null HW config provider for "
            + targetInfo;
      hwCtx.setHwConfigProvider(hwConfigProvider);
      final HardwareVersionProvider hwVersionProvider =
            hwVersionLookup.getVersionProvider(targetInfo, callback);
      assert (hwVersionProvider != null) : "Got null HW version provider for "
            + targetInfo;
      hwCtx.setHwVersionProvider(hwVersionProvider);
      return hwCtx;
   }

   /**
    * The import context's push also clears the instance-id-to-device-id map, so each node starts
    * with an empty map for the BIOS handler.
    */
   private void importFromOvf(
         VAppTree tree,
         ContentElement content,
         OvfHardwareImportContext hwCtx) {
      hwCtx.push(tree);
      if (tree.isVApp()) {
         importVAppFromOvf(tree, content, hwCtx);
      } else {
         importVmFromOvf(tree, content, hwCtx);
      }
      hwCtx.pop(tree);
   }

   /**
    * Pairs each child tree with the child content of the same OVF id, as on export; the content
    * must be a collection element.
    */
   private void importVAppFromOvf(
         VAppTree tree,
         ContentElement content,
         OvfHardwareImportContext hwCtx) {
      final VirtualSystemCollectionElement collection =
            (VirtualSystemCollectionElement) content;
      for (VAppTree child : tree.getChildren()) {
         final String ovfId = child.getOvfId();
         final ContentElement childContent = collection.getChild(ovfId);
         assert (childContent != null) : "No child with ovfId: " + ovfId;
         importFromOvf(child, childContent, hwCtx);
      }
   }

   /**
    * Picks the preferred hardware section according to the version provider, then parses it for
    * the chosen configuration. It returns null and records errors when no version is supported,
    * when the converter input cannot be built, or when parsing yields any error; warnings and
    * infos are recorded without stopping.
    */
   private Hardware parseVmHardware(
         OvfHardwareImportContext hwCtx,
         ContentElement content) {
      VirtualSystemElement virtualSystem = (VirtualSystemElement) content;
      HardwareVersionProvider hwVersionProvider = hwCtx.getHwVersionProvider();
      OvfImportResult importResult = hwCtx.getImportResult();
      VirtualHardwareSectionElement hardwareSection;
      try {
         hardwareSection =
               HardwareSectionSelector.getPreferredHardwareSection(virtualSystem,
                     hwVersionProvider);
      } catch (NoSupportedVersionsException e) {
         Collection<String> versions = e.getVersions();
         logger.info("No supported versions; got {0}", versions);
         OvfIssue ovfIssue = e.getAsOvfIssue();
         importResult.addError(ovfIssue);
         return null;
      }
      EnvelopeElement envelope = hwCtx.getImportContext().getEnvelope();
      String configuration = hwCtx.getImportContext().getConfiguration();
      HardwareConverterInput input;
      try {
         input =
               new HardwareConverterInput(virtualSystem, hardwareSection, configuration);
      } catch (OvfException e) {
         importResult.addErrors(e.getIssues());
         return null;
      }
      final HardwareConfigurationProvider hwConfigProvider = hwCtx.getHwConfigProvider();
      final HardwareConverterContext context =
            new DefaultHardwareConverterContext(envelope, hwConfigProvider,
                  hwVersionProvider);
      HardwareConverterResult hardwareConverterResult =
            HardwareConverter.parseHardwareSection(input, context);
      Collection<OvfIssue> errors = hardwareConverterResult.getErrors();
      if (errors.size() > 0) {
         importResult.addErrors(errors);
         return null;
      }
      Collection<OvfIssue> warnings = hardwareConverterResult.getWarnings();
      if (warnings.size() > 0) {
         importResult.addWarnings(warnings);
      }
      Collection<OvfIssue> infos = hardwareConverterResult.getInfos();
      if (infos.size() > 0) {
         importResult.addInfos(infos);
      }
      return hardwareConverterResult.getHardware();
   }

   /**
    * A null hardware model leaves the VM spec untouched. Devices are recorded in the instance-id
    * map while storage, NICs and other devices are added, so the BIOS handler runs after them to
    * resolve boot devices. Compute is replaced with a fresh model, and addNvmToSpec replaces the
    * tree's ConfigInfo.
    */
   private void importVmFromOvf(
         VAppTree tree,
         ContentElement content,
         OvfHardwareImportContext hwCtx) {
      final Hardware hardware = parseVmHardware(hwCtx, content);
      if (hardware == null) {
         return;
      }
      addVmComputeToSpec(tree, hardware.getCpu(), hardware.getMemory(), content);
      addVmStorageToSpec(tree, hardware, hwCtx);
      addNvmToSpec(tree, hardware, hwCtx);
      addVmNetworkingToSpec(tree, hardware.getNetworkAdapters(), hwCtx);
      addVmDevicesToSpec(tree, hardware, hwCtx);
      addTransportToSpec(tree, content);
      HardwareVersion hwVersion = hardware.getHardwareVersion();
      vmPlatformSettingsHandler.addVmPlatformSettingsToSpec(tree, hwVersion, content);
      vmBiosHandler.addVmBiosToSpec(tree, hardware, hwCtx.getInstanceIdToDeviceId(),
            content);
      addNvramToSpec(hardware, content, hwCtx);
   }

   /**
    * Records an nvram transfer item under the key "<path>/nvram" with device id "nvram", only when
    * VBS_SUPPORT is enabled, the content has a virtual hardware section and the parsed hardware
    * has an nvram image.
    */
   private void addNvramToSpec(
         Hardware hardware,
         ContentElement content,
         OvfHardwareImportContext hwCtx) {
      if (!featureManager.isEnabled(Feature.VBS_SUPPORT)) {
         return;
      }
      VirtualHardwareSectionElement virtualHardwareSection =
            (VirtualHardwareSectionElement) EnvelopeUtils.getSection(content,
                  VirtualHardwareSectionElement.class);

      if (virtualHardwareSection == null) {
         return;
      }

      Image nvram = hardware.getNvram();

      if (nvram == null) {
         return;
      }

      String key = createNvramKey(hwCtx);
      String deviceId = "nvram";
      recordTransferItem(hwCtx, key, deviceId, FileType.NVRAM, Arrays.asList(nvram));
   }

   /**
    * Every controller gets bus number 0 and keys that count upward from -27000, so two controllers
    * get -27000 and -26999. The map is keyed by the model's instance id, which
    * convertNvdimmModelToSpec uses to find each NVDIMM's controller.
    */
   private Map<String, VirtualNVDIMMController> convertNvdimmControllerModelToSpec(
         Collection<NvdimmController> controllers) {
      Map<String, VirtualNVDIMMController> controllerMap =
            new HashMap<String, VirtualNVDIMMController>();
      int controllerKey = -27000;
      for (NvdimmController model : controllers) {
         VirtualNVDIMMController controller = new VirtualNVDIMMControllerImpl();
         controller.setBusNumber(0);
         controller.setDeviceInfo(new DescriptionImpl(model.getElementName(), ""));
         controller.setKey(controllerKey++);
         controllerMap.put(model.getInstanceId(), controller);
      }
      return controllerMap;
   }

   /**
    * Each NVDIMM is linked to its controller through the controller model's instance id. Dynamic
    * capacity comes from a property in bytes and static capacity from the model, both divided down
    * to MB with integer division, so 33554432 gives 32. A negative or unparsable property leaves
    * capacity unset. Keys count upward from -28000.
    */
   private Map<String, VirtualNVDIMM> convertNvdimmModelToSpec(
         Collection<Nvdimm> nvdimms,
         Map<String, VirtualNVDIMMController> controllers,
         OvfHardwareImportContext hwCtx) {
      Map<String, VirtualNVDIMM> nvdimmMap = new HashMap<String, VirtualNVDIMM>();
      int deviceKey = -28000;
      for (Nvdimm model : nvdimms) {
         VirtualNVDIMMController controller =
               controllers.get(model.getNvdimmController().getInstanceId());
         VirtualNVDIMM nvdimm = new VirtualNVDIMMImpl();
         nvdimm.setUnitNumber(model.getUnitNumber());
         DiskDynamicInfo dynamicInfo = model.getDynamicInfo();
         if (dynamicInfo != null) {
            String capacityProperty = dynamicInfo.getCapacityPropertyKey();
            Long propertyValue = getPropertyValue(hwCtx, capacityProperty);
            if (propertyValue != null && propertyValue >= 0) {
               nvdimm.setCapacityInMB(propertyValue / (1024 * 1024));
            }
         } else {
            nvdimm.setCapacityInMB(model.getCapacity() / (1024 * 1024));
         }
         nvdimm.setDeviceInfo(new DescriptionImpl(model.getElementName(), ""));
         nvdimm.setKey(deviceKey++);
         nvdimm.setControllerKey(controller.getKey());
         // The transfer key is built the same way as on export, from the NVDIMM controller type,
         // bus number and unit number, and it is also used as the transfer item's device id.
         String deviceId =
               createDeviceKey(
                     hwCtx,
                     ControllerTypeToVimType.getNVDIMMControllerType(),
                     controller.getBusNumber(),
                     nvdimm.getUnitNumber());
         // The images are reversed so the parent image comes first in the transfer item.
         final List<Image> images = Lists.reverse(model.getImages());
         recordTransferItem(hwCtx, deviceId, deviceId, FileType.DISK, images);
         nvdimmMap.put(model.getInstanceId(), nvdimm);
      }
      return nvdimmMap;
   }

   /**
    * Builds a ConfigInfo that holds only the new NVDIMM controllers and devices and sets it on the
    * tree, replacing any ConfigInfo set before.
    */
   private void addNvmToSpec(VAppTree tree, Hardware hardware,
         OvfHardwareImportContext hwCtx) {
      if (!featureManager.isEnabled(Feature.PMEM_SUPPORT)) {
         return;
      }
      List<VirtualDevice> devices = new ArrayList<VirtualDevice>();
      Map<String, VirtualNVDIMMController> controllers =
            convertNvdimmControllerModelToSpec(hardware.getNvdimmControllers());
      devices.addAll(controllers.values());
      Map<String, VirtualNVDIMM> nvdimms =
            convertNvdimmModelToSpec(hardware.getNvdimms(), controllers, hwCtx);
      devices.addAll(nvdimms.values());
      VirtualHardware virtualHardware = new VirtualHardwareImpl();
      virtualHardware.setDevice(devices.toArray(new VirtualDevice[devices.size()]));
      ConfigInfo configInfo = new ConfigInfoImpl();
      configInfo.setHardware(virtualHardware);
      tree.setVirtualMachineInfo(configInfo);
   }

   /**
    * Copies the section's transport strings onto the tree; with no hardware section the tree's
    * transport is left unchanged.
    */
   private void addTransportToSpec(VAppTree tree, ContentElement content) {
      VirtualHardwareSectionElement section =
            (VirtualHardwareSectionElement) EnvelopeUtils.getSection(content,
                  VirtualHardwareSectionElement.class);
      if (section == null) {
         return;
      }
      Collection<String> transport = section.getTransports();
      tree.setTransport(transport.toArray(new String[transport.size()]));
   }

   /**
    * Callback that works on the VM spec after it has been converted to another structure type.
    */
   private interface VmSpecIncludableClosure<T> {
      void execute(T target);
   }

   /**
    * Converts the tree's spec to T, runs the closure on it, converts the result back and sets it
    * on the tree. Since the tree then holds the converted-back object, code that read the spec
    * earlier should read it from the tree again.
    */
   private <T extends Structure> void doWithVmSpecIncludable(VAppTree tree,
         VmSpecIncludableClosure<T> closure, Class<T> clazz) {
      VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
      final T includable = vmSpec._convertTo(clazz);
      closure.execute(includable);
      final VirtualMachineSpec backToVmSpec = includable._convertTo(VirtualMachineSpec.class);
      tree.setVirtualMachineSpec(backToVmSpec);
   }

   /**
    * Callback that changes the classic VM storage part of a spec.
    */
   private interface ClassicVmStorageClosure {
      void execute(ClassicVmStorageModel classicVmStorage);
   }

   /**
    * Adapts a classic-storage callback to the spec conversion, creating and attaching an empty
    * classic storage model when the spec has none, so the callback never sees null.
    */
   private static class ClassicVmStorageAsVmSpecIncludableClosure
   implements VmSpecIncludableClosure<ClassicVirtualMachineSpec> {
      private final ClassicVmStorageClosure closure;

      public ClassicVmStorageAsVmSpecIncludableClosure(
            ClassicVmStorageClosure closure) {
         this.closure = closure;
      }

      @Override
      public void execute(ClassicVirtualMachineSpec classicVmSpec) {
         ClassicVmStorageModel classicVmStorage = classicVmSpec.getClassicVmStorage();
         if (classicVmStorage == null) {
            classicVmStorage = new ClassicVmStorageModel();
            classicVmSpec.setClassicVmStorage(classicVmStorage);
         }
         closure.execute(classicVmStorage);
      }
   }

   /**
    * Runs the callback on the classic storage of the tree's spec and writes the converted spec
    * back to the tree.
    */
   private void doWithClassicVmStorage(VAppTree tree, ClassicVmStorageClosure closure) {
      ClassicVmStorageAsVmSpecIncludableClosure vmSpecClosure =
            new ClassicVmStorageAsVmSpecIncludableClosure(closure);
      doWithVmSpecIncludable(tree, vmSpecClosure, ClassicVirtualMachineSpec.class);
   }

   /**
    * Sets one datastore id on the whole VM's classic storage.
    */
   private static class SetVmDatastoreClosure implements ClassicVmStorageClosure {
      private final String datastoreId;

      public SetVmDatastoreClosure(String datastoreId) {
         this.datastoreId = datastoreId;
      }

      @Override
      public void execute(ClassicVmStorageModel classicVmStorage) {
         classicVmStorage.setDatastoreId(datastoreId);
      }
   }

   /**
    * Writes the VM-level datastore into classic storage, replacing the tree's spec through the
    * conversion.
    */
   private void setVmDatastore(VAppTree tree, String datastoreId) {
      SetVmDatastoreClosure closure = new SetVmDatastoreClosure(datastoreId);
      doWithClassicVmStorage(tree, closure);
   }

   /**
    * Records a datastore for one disk in classic storage, creating the per-disk map on first use;
    * a second call for the same device replaces its entry.
    */
   private static class SetDiskDatastoreClosure implements ClassicVmStorageClosure {
      private final String deviceId;
      private final String datastoreId;

      public SetDiskDatastoreClosure(String deviceId, String datastoreId) {
         this.deviceId = deviceId;
         this.datastoreId = datastoreId;
      }

      @Override
      public void execute(ClassicVmStorageModel classicVmStorage) {
         Map<String, String> diskDatastoreIds = classicVmStorage.getDiskDatastoreIds();
         if (diskDatastoreIds == null) {
            diskDatastoreIds = new HashMap<String, String>();
            classicVmStorage.setDiskDatastoreIds(diskDatastoreIds);
         }
         diskDatastoreIds.put(deviceId, datastoreId);
      }
   }

   /**
    * Writes one disk's datastore into classic storage, replacing the tree's spec through the
    * conversion.
    */
   private void setDiskDatastore(VAppTree tree, String deviceId, String datastoreId) {
      SetDiskDatastoreClosure closure = new SetDiskDatastoreClosure(deviceId, datastoreId);
      doWithClassicVmStorage(tree, closure);
   }

   /**
    * Gives a disk's creation spec its provisioning type. A new disk spec with a fixed resource
    * type is made when the device has none yet, and an existing one is converted to VmdkDiskSpec;
    * the populator applies the type, and the spec is stored back under the device id.
    */
   private static class SetDiskProvisioningTypeClosure
   implements VmSpecIncludableClosure<DiskAndVirtualMachineCreateSpec> {
      private final String deviceId;
      private final DiskProvisioningType type;

      public SetDiskProvisioningTypeClosure(String deviceId, DiskProvisioningType type) {
         this.deviceId = deviceId;
         this.type = type;
      }

      @Override
      public void execute(DiskAndVirtualMachineCreateSpec spec) {
         Map<String, Structure> diskSpecs = spec.getDiskSpecs();
         if (diskSpecs == null) {
            diskSpecs = new HashMap<String, Structure>();
            spec.setDiskSpecs(diskSpecs);
         }
         Structure s = diskSpecs.get(deviceId);
         VmdkDiskSpec vmdkDiskSpec;
         if (s == null) {
            vmdkDiskSpec = new VmdkDiskSpec();
            vmdkDiskSpec.setResourceType("com.vmware.vcenter.storage.DatastoreFile");
         } else {
            vmdkDiskSpec = (VmdkDiskSpec) s._convertTo(VmdkDiskSpec.class);
         }
         VmdkDiskSpecPopulator.populateDiskSpec(vmdkDiskSpec, type);
         diskSpecs.put(deviceId, vmdkDiskSpec);
      }
   }

   /**
    * Applies a provisioning type to one disk through the combined disk-and-VM create spec, which
    * replaces the tree's spec.
    */
   private void setDiskProvisioningType(VAppTree tree, String deviceId,
         DiskProvisioningType type) {
      SetDiskProvisioningTypeClosure closure =
            new SetDiskProvisioningTypeClosure(deviceId, type);
      doWithVmSpecIncludable(tree, closure, DiskAndVirtualMachineCreateSpec.class);
   }

   /**
    * The spec is read after assignDatastoreIfSet because that call can replace the tree's spec.
    * Drives and controllers are written into it, while addDisksToSpec works on the tree, since it
    * replaces the spec again for each disk.
    */
   private void addVmStorageToSpec(
         VAppTree tree,
         Hardware hardware,
         OvfHardwareImportContext hwCtx) {
      assignStorageProfileIfSet(tree, hardware, hwCtx);
      assignDatastoreIfSet(tree, hardware, hwCtx);
      final VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
      addDrivesToSpec(vmSpec, hardware.getDrives(), hwCtx);
      addDiskControllersToSpec(vmSpec, hardware.getDiskControllers(), hwCtx);
      addDisksToSpec(tree, hardware, hardware.getDisks(), hwCtx);
   }

   /**
    * Uses the VM's storage group setting when the VM has a group name, the group is mapped, and
    * the mapping has a profile or a datastore; both values are then set, even if one is null.
    * Otherwise the global setting is used, if it has either value. For example, group G mapped to
    * profile P with no datastore gives profile P with a null datastore, and the global values are
    * ignored.
    */
   private void assignStorageProfileIfSet(
         VAppTree tree,
         Hardware hardware,
         OvfHardwareImportContext hwCtx) {
      VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
      String storageGroupName = hardware.getStorageGroupName();
      if (storageGroupName != null) {
         DiskSetting diskSetting = hwCtx.getDiskSettingByStorageGroup(storageGroupName);
         if (diskSetting != null) {
            String groupTargetProfileId = diskSetting.getTargetProfileId();
            String groupTargetDatastoreId = diskSetting.getTargetDatastoreId();
            if (groupTargetProfileId != null || groupTargetDatastoreId != null) {
               final VmStorageModel vmStorage = getOrCreateStorage(vmSpec);
               vmStorage.setStorageProfileId(groupTargetProfileId);
               vmStorage.setDatastoreId(groupTargetDatastoreId);
               return;
            }
         }
      }
      final DiskSetting diskSetting = hwCtx.getDiskSetting();
      String vmStorageProfileId = diskSetting.getTargetProfileId();
      final String vmDatastoreId = diskSetting.getTargetDatastoreId();
      if (vmStorageProfileId != null || vmDatastoreId != null) {
         final VmStorageModel vmStorage = getOrCreateStorage(vmSpec);
         vmStorage.setStorageProfileId(vmStorageProfileId);
         vmStorage.setDatastoreId(vmDatastoreId);
      }
   }

   /**
    * Writes the datastore into classic storage: the group's datastore when set, otherwise the
    * global one. A group with only a profile therefore still takes its datastore from the global
    * setting, unlike assignStorageProfileIfSet.
    */
   private void assignDatastoreIfSet(VAppTree tree, Hardware hardware,
         OvfHardwareImportContext hwCtx) {
      String storageGroupName = hardware.getStorageGroupName();
      if (storageGroupName != null) {
         DiskSetting diskSetting = hwCtx.getDiskSettingByStorageGroup(storageGroupName);
         if (diskSetting != null) {
            String groupTargetDatastoreId = diskSetting.getTargetDatastoreId();
            if (groupTargetDatastoreId != null) {
               setVmDatastore(tree, groupTargetDatastoreId);
               return;
            }
         }
      }
      DiskSetting diskSetting = hwCtx.getDiskSetting();
      final String vmDatastoreId = diskSetting.getTargetDatastoreId();
      if (vmDatastoreId != null) {
         setVmDatastore(tree, vmDatastoreId);
      }
   }

   /**
    * Reads the spec from the tree again here, since the storage steps may have replaced it.
    */
   private void addVmDevicesToSpec(
         VAppTree tree,
         Hardware hardware,
         OvfHardwareImportContext hwCtx) {
      VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
      addFloppiesToSpec(vmSpec, hardware.getFloppies(), hwCtx);
      addParallelPortsToSpec(vmSpec, hardware.getParallelPorts(), hwCtx);
      addSerialPortsToSpec(vmSpec, hardware.getSerialPorts(), hwCtx);
      addUsbControllersToSpec(vmSpec, hardware.getUSBControllers(), hwCtx);
      addVideoCardsToSpec(vmSpec, hardware.getVideoCards(), hwCtx);
      addSoundCardsToSpec(vmSpec, hardware.getSoundCards(), hwCtx);
   }

   /**
    * Builds a fresh compute model, with unset -1 values becoming null, and sets it on the spec,
    * replacing any compute model already there. Config entries are read with Boolean.valueOf, so
    * any value other than a case-insensitive "true" gives false, and unknown keys are ignored.
    */
   private void addVmComputeToSpec(
         VAppTree tree,
         Cpu cpu,
         Memory memory,
         ContentElement content) {
      VmComputeModel vmCompute = new VmComputeModel();
      if (cpu != null) {
         Long numCPU = toVmSpecLong(cpu.getCpuNums());
         vmCompute.setNumCpus(numCPU);
         Long coresPerSocket = toVmSpecLong(cpu.getCoresPerSocket());
         vmCompute.setNumCoresPerSocket(coresPerSocket);
         Allocation allocation = cpu.getAllocation();
         CpuResourceAllocation cpuAlloc = toCpuResourceAllocation(allocation);
         vmCompute.setCpuResourceAllocation(cpuAlloc);
      }
      if (memory != null) {
         vmCompute.setMemory(toVmSpecLong(memory.getMemoryMb()));
         Allocation allocation = memory.getAllocation();
         MemoryResourceAllocation memoryAlloc =
               toMemoryResourceAllocation(allocation);
         vmCompute.setMemoryResourceAllocation(memoryAlloc);
      }
      VirtualHardwareSectionElement hardwareSection =
            (VirtualHardwareSectionElement) EnvelopeUtils.getSection(content,
                  VirtualHardwareSectionElement.class);
      if (hardwareSection != null) {
         // Every config element of a virtual hardware section is cast to ConfigElement to read its
         // key and value.
         for (Element element : hardwareSection.getConfig()) {
            final VirtualHardwareSectionElement.ConfigElement config =
                  (VirtualHardwareSectionElement.ConfigElement) element;
            if ("nestedHVEnabled".equals(config.getKey())) {
               vmCompute.setNestedHardwareVirtualization(Boolean.valueOf(config.getValue()));
            } else if ("cpuHotAddEnabled".equals(config.getKey())) {
               vmCompute.setCpuHotAddEnabled(Boolean.valueOf(config.getValue()));
            } else if ("cpuHotRemoveEnabled".equals(config.getKey())) {
               vmCompute.setCpuHotRemoveEnabled(Boolean.valueOf(config.getValue()));
            } else if ("memoryHotAddEnabled".equals(config.getKey())) {
               vmCompute.setMemoryHotAddEnabled(Boolean.valueOf(config.getValue()));
            } else if ("virtualICH7MPresent".equals(config.getKey())) {
               vmCompute.setVirtualICH7mPresent(Boolean.valueOf(config.getValue()));
            } else if ("virtualSMCPresent".equals(config.getKey())) {
               vmCompute.setVirtualSMCPresent(Boolean.valueOf(config.getValue()));
            }
            // This is a separate chain, so the VBS keys are matched only with the feature enabled,
            // mirroring exportHardwareConfig.
            if (featureManager.isEnabled(Feature.VBS_SUPPORT)) {
               if ("bootOptions.efiSecureBootEnabled".equals(config.getKey())) {
                  vmCompute.setEfiSecureBootEnabled(Boolean.valueOf(config.getValue()));
               } else if ("flags.vbsEnabled".equals(config.getKey())) {
                  vmCompute.setVbsEnabled(Boolean.valueOf(config.getValue()));
               } else if ("flags.vvtdEnabled".equals(config.getKey())) {
                  vmCompute.setVvtdEnabled(Boolean.valueOf(config.getValue()));
               } else if ("firmware".equals(config.getKey())) {
                  vmCompute.setFirmware(config.getValue());
               }
            }
         }
      }
      VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
      vmSpec.setVmCompute(vmCompute);
   }

   /**
    * Maps the OVF instance id to the spec device id for the BIOS handler, which receives this map;
    * a device with no instance id is not mapped.
    */
   private void recordNewDevice(
         OvfHardwareImportContext hwCtx,
         String deviceId,
         HardwareBase hardwareBase) {
      final String instanceId = hardwareBase.getInstanceId();
      if (instanceId != null) {
         hwCtx.getInstanceIdToDeviceId().put(instanceId, deviceId);
      }
   }

   /**
    * A controller's device id is the prefix for its type and subtype joined with its bus number.
    */
   private String getDeviceId(DiskController diskController) {
      DiskControllerType hwType = diskController.getType();
      DiskControllerSubType hwSubType = diskController.getSubType();
      String prefix = HardwareDevicePrefixes.getDiskControllerPrefix(hwType, hwSubType);
      int busNumber = diskController.getBusNumber();
      return DeviceIdUtils.getDeviceId(prefix, busNumber);
   }

   /**
    * A drive's device id is its controller's device id extended with the drive's unit number.
    */
   private String getDeviceId(Drive drive) {
      DiskController diskController = drive.getDiskController();
      String parentDeviceId = getDeviceId(diskController);
      int unitNumber = drive.getUnitNumber();
      return DeviceIdUtils.getChildDeviceId(parentDeviceId, unitNumber);
   }

   /**
    * Builds the transfer key from the controller's type and subtype and the device id, then
    * records the item.
    */
   private void recordTransferItem(
         OvfHardwareImportContext hwCtx,
         String deviceId,
         DiskController diskController,
         FileType fileType,
         List<Image> images) {
      String key = createImportKey(hwCtx, deviceId, diskController);
      recordTransferItem(hwCtx, key, deviceId, fileType, images);
   }

   /**
    * Turns the images, in the order given, into file items named and sized from each image; with
    * no images, an item without files is recorded, so the device still has a transfer entry under
    * the key.
    */
   private void recordTransferItem(
         OvfHardwareImportContext hwCtx,
         String key,
         String deviceId,
         FileType fileType,
         List<Image> images) {
      OvfTransferItem transferItem;
      if (images != null && !images.isEmpty()) {
         List<OvfFileItem> fileItems = new ArrayList<OvfFileItem>(images.size());
         for (Image image : images) {
            OvfFileItem fileItem = new OvfFileItem(image.getName(), image.getSize());
            fileItems.add(fileItem);
         }
         transferItem = new OvfTransferItem(deviceId, fileType, fileItems);
      } else {
         transferItem = new OvfTransferItem(deviceId, fileType);
      }
      hwCtx.getImportResult().addTransferItem(key, transferItem);
      logger.debug("Added transfer item for key {0}", key);
   }

   /**
    * Only CD and DVD drives are supported; any other type throws AssertionError whether or not
    * assertions are enabled. The cdrom spec comes from the subtype, or ISO when there is an image,
    * or ATAPI otherwise; for example, a DVD with no subtype but an image becomes ISO. Image-backed
    * drives get a content transfer item.
    */
   private void addDrivesToSpec(
         VirtualMachineSpec vmSpec,
         Collection<Drive> drives,
         OvfHardwareImportContext hwCtx) {
      Map<String, CdromModel> cdromMap = new HashMap<String, CdromModel>();
      for (Drive drive : drives) {
         final String deviceId = getDeviceId(drive);
         final DriveType hwType = drive.getType();
         final Image image = drive.getImage();
         boolean hasImage = image != null;
         switch (hwType) {
         case CD:
         case DVD:
            final CdromModel cdrom = new CdromModel();
            cdrom.setDeviceId(deviceId);
            recordNewDevice(hwCtx, deviceId, drive);
            cdrom.setStartConnected(drive.getStartConnected());
            final DriveSubType driveSubType = drive.getSubType();
            final DriveSubType defaultCdromType = DriveSubType.ATAPI;
            final CdromSpec cdromSpec;
            if (driveSubType != null) {
               cdromSpec = HardwareDeviceEnums.getCdromSpec(driveSubType);
            } else if (hasImage) {
               cdromSpec = HardwareDeviceEnums.getCdromSpec(DriveSubType.ISO);
            } else {
               // Guess
               cdromSpec = HardwareDeviceEnums.getCdromSpec(defaultCdromType);
            }
            // ISO cdroms get a file id object whose type and id are both empty strings.
            if (CdromSpec.Type.ISO.equals(cdromSpec.getType())) {
               DynamicID fileId = new DynamicID();
               fileId.setType("");
               fileId.setId("");
               cdromSpec.setFileId(fileId);
            }

            // Device-backed types get auto-detect and an empty device name, and passthrough is
            // also made non-exclusive.
            if (CdromSpec.Type.ATAPI.equals(cdromSpec.getType())
               || CdromSpec.Type.PASSTHROUGH.equals(cdromSpec.getType())) {
               cdromSpec.setAutoDetect(true);
               cdromSpec.setDeviceName("");
               if (CdromSpec.Type.PASSTHROUGH.equals(cdromSpec.getType())) {
                  cdromSpec.setExclusive(false);
               }
            }
            cdrom.setSpec(cdromSpec);
            cdromMap.put(deviceId, cdrom);
            if (hasImage) {
               List<Image> images = Collections.singletonList(image);
               recordTransferItem(hwCtx, deviceId, drive.getDiskController(),
                     FileType.CONTENT, images);
            }
            break;
         default:
            throw new AssertionError("Unexpected drive type " + hwType);
         }
      }
      // The cdrom map is set only when at least one drive was found, so an OVF without drives
      // leaves any existing cdroms in place.
      if (cdromMap.size() > 0) {
         vmSpec.setCdroms(cdromMap);
      }
   }

   /**
    * Returns the spec's storage model, creating and attaching an empty one when it is missing.
    */
   private VmStorageModel getOrCreateStorage(VirtualMachineSpec vmSpec) {
      VmStorageModel storage = vmSpec.getVmStorage();
      if (storage == null) {
         storage = new VmStorageModel();
         vmSpec.setVmStorage(storage);
      }
      return storage;
   }

   /**
    * A disk's device id is its controller's device id extended with its unit number; a disk must
    * have a controller.
    */
   private String getDeviceId(Disk disk) {
      DiskController diskController = disk.getDiskController();
      assert (diskController != null) : "Expected disk controller";
      String parentDeviceId = getDeviceId(diskController);
      int unitNumber = disk.getUnitNumber();
      return DeviceIdUtils.getChildDeviceId(parentDeviceId, unitNumber);
   }

   /**
    * IDE controllers are skipped only when OvfAssumptions says so; disks and drives on them still
    * get device ids built from the controller.
    */
   static boolean isIgnoreDiskController(DiskControllerType hwType) {
      if (OvfAssumptions.isIgnoreIDEControllers()) {
         if (DiskControllerType.IDE.equals(hwType)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Adds one spec controller per parsed controller, keyed by device id, except for ignored IDE
    * ones, which are also left out of the instance-id map. The controllers map is set only when
    * not empty, and it replaces any map already in storage.
    */
   private void addDiskControllersToSpec(
         VirtualMachineSpec vmSpec,
         Collection<DiskController> diskControllers,
         OvfHardwareImportContext hwCtx) {
      Map<String, DiskControllerModel> diskControllerMap =
            new HashMap<String, DiskControllerModel>();
      for (DiskController hwDiskController : diskControllers) {
         final String deviceId = getDeviceId(hwDiskController);
         final DiskControllerType hwType = hwDiskController.getType();
         if (isIgnoreDiskController(hwType)) {
            continue;
         }
         final DiskControllerSubType hwSubType = hwDiskController.getSubType();
         DiskControllerModel.DiskControllerType deviceType =
               HardwareDeviceEnums.getDiskControllerType(hwType, hwSubType);
         final DiskControllerModel diskController = new DiskControllerModel();
         diskController.setDeviceId(deviceId);
         recordNewDevice(hwCtx, deviceId, hwDiskController);
         diskController.setType(deviceType);
         diskController.setPciSlotNumber(toVmSpecLong(hwDiskController
               .getPciSlotNumber()));
         diskControllerMap.put(deviceId, diskController);
      }
      if (diskControllerMap.size() > 0) {
         VmStorageModel storage = getOrCreateStorage(vmSpec);
         storage.setDiskControllers(diskControllerMap);
      }
   }

   /**
    * Returns the first parameter whose type name is PropertyParams, converted to that type, or
    * null when there is none.
    */
   private PropertyParams getPropertyParams(OvfHardwareImportContext hwCtx) {
      final List<Structure> params =
            hwCtx.getImportContext().getParams();
      for (Structure param : params) {
         if (param._hasTypeNameOf(PropertyParams.class)) {
            return param._convertTo(PropertyParams.class);
         }
      }
      return null;
   }

   /**
    * Returns the first property whose id matches the key exactly, or null.
    */
   private Property getProperty(PropertyParams propertyParams, String capacityPropertyKey) {
      final List<Property> properties = propertyParams.getProperties();
      for (Property property : properties) {
         if (property.getId().equals(capacityPropertyKey)) {
            return property;
         }
      }
      return null;
   }

   /**
    * Reads a property's string value as a Long. A value that does not parse, including a null
    * value since Long.valueOf throws NumberFormatException for it, is logged and gives null.
    */
   private Long getPropertyValue(OvfHardwareImportContext hwCtx, String capacityPropertyKey) {
      PropertyParams propertyParams = getPropertyParams(hwCtx);
      assert (propertyParams != null) : "No params of type "
            + PropertyParams.class.getName();
      final Property property = getProperty(propertyParams, capacityPropertyKey);
      assert (property != null) : "No property for key " + capacityPropertyKey;
      String value = property.getValue();
      try {
         return Long.valueOf(value);
      } catch (NumberFormatException e) {
         logger.warn(e, "Could not parse capacity {0} in property {1}", value,
               capacityPropertyKey);
         return null;
      }
   }

   /**
    * Positive capacities are kept; a non-positive one, such as 0, becomes 1024 bytes.
    */
   private void setCapacity(DiskModel disk, long capacityBytes) {
      if (capacityBytes > 0) {
         disk.setCapacity(capacityBytes);
      } else {
         logger.debug("Got non-positive capacity {0} Bytes", capacityBytes);
         disk.setCapacity(1024L); // Min assumed value for a disk
      }
   }

   /**
    * Dynamic capacity is the property value times the allocation unit, so 20 with a unit of
    * 1073741824 gives 21474836480 bytes; an unparsable value leaves it null. Static capacity of -1
    * gives null. The disk's own group, or else the VM's, selects the group setting, or else the
    * global one. If the chosen setting has neither profile nor datastore, both come from the
    * global setting, and the provisioning type falls back to the global one on its own.
    */
   private void addDisksToSpec(
         VAppTree tree,
         Hardware hardware,
         Collection<Disk> disks,
         OvfHardwareImportContext hwCtx) {
      Map<String, DiskModel> diskMap = new HashMap<String, DiskModel>();
      for (Disk hwDisk : disks) {
         final String deviceId = getDeviceId(hwDisk);
         final DiskModel disk = new DiskModel();
         disk.setDeviceId(deviceId);
         recordNewDevice(hwCtx, deviceId, hwDisk);
         DiskDynamicInfo dynamicInfo = hwDisk.getDynamicInfo();
         boolean dynamicDisk = dynamicInfo != null;
         if (dynamicDisk) {
            String capacityPropertyKey = dynamicInfo.getCapacityPropertyKey();
            Long propertyValue = getPropertyValue(hwCtx, capacityPropertyKey);
            if (propertyValue != null) {
               long allocationUnit = dynamicInfo.getAllocationUnit();
               // The product is then checked by setCapacity, so a property value of 0 ends up as
               // the 1024-byte minimum.
               long capacityBytes = (propertyValue.longValue() * allocationUnit);
               setCapacity(disk, capacityBytes);
            } else {
               disk.setCapacity(VM_LONG_WHEN_NOT_SET);
            }
         } else {
            long capacityBytes = hwDisk.getCapacity();
            if (capacityBytes != -1) {
               setCapacity(disk, capacityBytes);
            } else {
               disk.setCapacity(VM_LONG_WHEN_NOT_SET);
            }
         }
         assertDiskMissPopulatedSize();
         DiskController diskController = hwDisk.getDiskController();
         final String storageGroupNameByDisk = hwDisk.getStorageGroupName();
         // Need the following to resolve storageProfileId and datastoreId
         final String storageGroupName;
         if (storageGroupNameByDisk != null) {
            storageGroupName = storageGroupNameByDisk;
         } else {
            assertPullUpStorageProfile();
            storageGroupName = hardware.getStorageGroupName();
         }
         final DiskSetting globalDiskSetting = hwCtx.getDiskSetting();
         final DiskSetting diskSetting;
         if (storageGroupName != null) {
            final DiskSetting byStorageGroup =
                  hwCtx.getDiskSettingByStorageGroup(storageGroupName);
            if (byStorageGroup != null) {
               // First prefer the disk group setting if it is specified
               diskSetting = byStorageGroup;
            } else {
               diskSetting = globalDiskSetting;
            }
         } else {
            diskSetting = globalDiskSetting;
         }
         final String targetProfileByDiskSetting = diskSetting.getTargetProfileId();
         final String targetDatastoreByDiskSetting = diskSetting.getTargetDatastoreId();
         // Fall back to global setting if the disk setting does not have routing info
         final String targetProfileId;
         final String targetDatastoreId;
         // For example, a group mapped with only a provisioning type takes its profile and
         // datastore from the global setting but keeps its own provisioning type.
         if (targetProfileByDiskSetting == null && targetDatastoreByDiskSetting == null) {
            targetProfileId = globalDiskSetting.getTargetProfileId();
            targetDatastoreId = globalDiskSetting.getTargetDatastoreId();
         } else {
            targetProfileId = targetProfileByDiskSetting;
            targetDatastoreId = targetDatastoreByDiskSetting;
         }
         final DiskProvisioningType targetDiskProvisioningTypeByDiskSetting =
               diskSetting.getTargetDiskProvisioningType();
         final DiskProvisioningType targetDiskProvisioningType;
         if (targetDiskProvisioningTypeByDiskSetting != null) {
            targetDiskProvisioningType = targetDiskProvisioningTypeByDiskSetting;
         } else {
            targetDiskProvisioningType = globalDiskSetting.getTargetDiskProvisioningType();
         }
         if (targetProfileId != null) {
            disk.setStorageProfile(targetProfileId);
         }
         if (targetDatastoreId != null) {
            // Also record the datastore on the classic VM storage
            setDiskDatastore(tree, deviceId, targetDatastoreId);
            disk.setDatastoreId(targetDatastoreId);
         }
         if (targetDiskProvisioningType != null) {
            // This replaces the tree's spec again, which is why the disk map is written to a spec
            // read fresh from the tree below.
            setDiskProvisioningType(tree, deviceId, targetDiskProvisioningType);
         }
         final List<Image> images = hwDisk.getImages();
         if (!images.isEmpty()) {
            // Parent image first
            final List<Image> imagesParentFirst = Lists.reverse(images);
            recordTransferItem(hwCtx, deviceId, diskController, FileType.DISK,
                  imagesParentFirst);
         } else {
            // A disk without images still gets a transfer item, with no files.
            recordTransferItem(hwCtx, deviceId, diskController, FileType.DISK, null);
         }
         diskMap.put(deviceId, disk);
      }
      // The spec is read from the tree again because setDiskDatastore and setDiskProvisioningType
      // replaced it with their conversion results.
      if (diskMap.size() > 0) {
         final VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
         final VmStorageModel vmStorage = getOrCreateStorage(vmSpec);
         vmStorage.setDisks(diskMap);
      }
   }

   /**
    * Returns the spec's networking model, creating and attaching an empty one when it is missing.
    */
   private VmNetworkingModel getOrCreateNetworking(VirtualMachineSpec vmSpec) {
      VmNetworkingModel networking = vmSpec.getVmNetworking();
      if (networking == null) {
         networking = new VmNetworkingModel();
         vmSpec.setVmNetworking(networking);
      }
      return networking;
   }

   /**
    * Device ids are rebuilt as "ethernet" plus the adapter's ordinal, matching the positions
    * written on export. The connection is the OVF network name as given. A MAC address present in
    * the OVF makes the address manual, otherwise it is generated.
    */
   private void addVmNetworkingToSpec(
         VAppTree tree,
         Collection<NetworkAdapter> networkAdapters,
         OvfHardwareImportContext hwCtx) {
      final VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
      final Map<String, NicModel> nicsMap = new HashMap<String, NicModel>();
      for (NetworkAdapter networkAdapter : networkAdapters) {
         final String deviceId =
               DeviceIdUtils.getDeviceId("ethernet", networkAdapter.getOrdinal());
         final NicModel nic = new NicModel();
         nic.setDeviceId(deviceId);
         recordNewDevice(hwCtx, deviceId, networkAdapter);
         NetworkAdapterType hwType = networkAdapter.getType();
         NicModel.NicType type = HardwareDeviceEnums.getNicType(hwType);
         nic.setType(type);
         final String networkName = networkAdapter.getNetworkName();
         if (networkName != null) {
            nic.setConnection(networkName);
         }
         nic.setStartConnected(networkAdapter.getStartConnected());
         final String macAddress = networkAdapter.getMacAddress();
         if (macAddress != null) {
            nic.setMacAddress(macAddress);
            nic.setMacAddressType(NicModel.MacAddressType.MANUAL);
         } else {
            nic.setMacAddressType(NicModel.MacAddressType.GENERATED);
         }
         nic.setPciSlotNumber(toVmSpecLong(networkAdapter.getPciSlotNumber()));
         nic.setAllowGuestControl(networkAdapter.getAllowGuestControl());
         nic.setWakeOnLanEnabled(networkAdapter.getWakeOnLanEnabled());
         nicsMap.put(deviceId, nic);
      }
      if (nicsMap.size() > 0) {
         final VmNetworkingModel networking = getOrCreateNetworking(vmSpec);
         networking.setNics(nicsMap);
      }
   }

   /**
    * Device ids are "floppy" plus the bus number. The spec comes from the floppy type, or an image
    * spec whose file id is the image name, or a guessed host device. Device-backed floppies get
    * auto-detect and an empty device name, and an image adds a content transfer item keyed by
    * createFloppyDeviceKey.
    */
   private void addFloppiesToSpec(
         VirtualMachineSpec vmSpec,
         Collection<Floppy> floppies,
         OvfHardwareImportContext hwCtx) {
      Map<String, FloppyModel> floppyMap = new HashMap<String, FloppyModel>();
      for (Floppy hwFloppy : floppies) {
         final FloppyModel floppy = new FloppyModel();
         int busNumber = hwFloppy.getBusNumber();
         final String deviceId = DeviceIdUtils.getDeviceId("floppy", busNumber);
         floppy.setDeviceId(deviceId);
         recordNewDevice(hwCtx, deviceId, hwFloppy);
         final Image image = hwFloppy.getImage();
         boolean hasImage = image != null;
         final FloppyType hwType = hwFloppy.getType();
         FloppySpec floppySpec;
         if (hwType != null) {
            floppySpec = HardwareDeviceEnums.getFloppySpec(hwType);
         } else if (hasImage) {
            floppySpec = new FloppySpec();
            floppySpec.setType(FloppySpec.Type.IMAGE);
            DynamicID file = new DynamicID();
            file.setType("com.vmware.vcenter.storage.DatastoreFile");
            file.setId(image.getName());
            floppySpec.setFileId(file);
         } else {
            // Guess
            floppySpec = new FloppySpec();
            floppySpec.setType(FloppySpec.Type.DEVICE);
            floppySpec.setClientDevice(false);
         }
         if (FloppySpec.Type.DEVICE.equals(floppySpec.getType())) {
            floppySpec.setDeviceName("");
            floppySpec.setAutoDetect(true);
         }
         floppy.setSpec(floppySpec);
         if (hasImage) {
            OvfFileItem fileItem = new OvfFileItem(image.getName(), image.getSize());
            List<OvfFileItem> fileItems = Collections.singletonList(fileItem);
            OvfTransferItem transferItem = new OvfTransferItem(deviceId, FileType.CONTENT,fileItems);
            final String key = createFloppyDeviceKey(hwCtx, deviceId);
            hwCtx.getImportResult().addTransferItem(key, transferItem);
         }
         floppy.setStartConnected(hwFloppy.getStartConnected());
         floppyMap.put(deviceId, floppy);
      }
      if (floppyMap.size() > 0) {
         vmSpec.setFloppies(floppyMap);
      }
   }

   /**
    * Device ids are "parallel" plus the unit number; only the start-connected flag is carried
    * over.
    */
   private void addParallelPortsToSpec(
         VirtualMachineSpec vmSpec,
         Collection<ParallelPort> parallelPorts,
         OvfHardwareImportContext hwCtx) {
      Map<String, ParallelPortModel> parallelPortMap =
            new HashMap<String, ParallelPortModel>();
      for (ParallelPort hwParallelPort : parallelPorts) {
         final ParallelPortModel parallelPort = new ParallelPortModel();
         int unitNumber = hwParallelPort.getUnitNumber();
         final String deviceId = DeviceIdUtils.getDeviceId("parallel", unitNumber);
         parallelPort.setDeviceId(deviceId);
         recordNewDevice(hwCtx, deviceId, hwParallelPort);
         parallelPort.setStartConnected(hwParallelPort.getStartConnected());
         parallelPortMap.put(deviceId, parallelPort);
      }
      if (parallelPortMap.size() > 0) {
         vmSpec.setParallelPorts(parallelPortMap);
      }
   }

   /**
    * Device ids are "serial" plus the unit number; start-connected and yield-on-poll are copied.
    */
   private void addSerialPortsToSpec(
         VirtualMachineSpec vmSpec,
         Collection<SerialPort> serialPorts,
         OvfHardwareImportContext hwCtx) {
      Map<String, SerialPortModel> serialPortMap = new HashMap<String, SerialPortModel>();
      for (SerialPort hwSerialPort : serialPorts) {
         final SerialPortModel serialPort = new SerialPortModel();
         int unitNumber = hwSerialPort.getUnitNumber();
         final String deviceId = DeviceIdUtils.getDeviceId("serial", unitNumber);
         serialPort.setDeviceId(deviceId);
         recordNewDevice(hwCtx, deviceId, hwSerialPort);
         serialPort.setStartConnected(hwSerialPort.getStartConnected());
         serialPort.setYieldOnPoll(hwSerialPort.getYieldOnPoll());
         serialPortMap.put(deviceId, serialPort);
      }
      if (serialPortMap.size() > 0) {
         vmSpec.setSerialPorts(serialPortMap);
      }
   }

   /**
    * Controllers are keyed by type name, so at most one of each type is kept and a later one
    * replaces an earlier one. An EHCI controller takes its slot from the EHCI slot field, and a
    * companion UHCI is added with the EHCI's main PCI slot, replacing any UHCI already in the map.
    * This undoes the folding done on export.
    */
   private void addUsbControllersToSpec(
         VirtualMachineSpec vmSpec,
         Collection<USBController> usbControllers,
         OvfHardwareImportContext hwCtx) {
      if (usbControllers.isEmpty()) {
         return;
      }
      USBController hwEhciController = null;
      Map<String, UsbControllerModel> usbControllerMap =
            new HashMap<String, UsbControllerModel>();
      for (USBController hwUsbController : usbControllers) {
         USBControllerType hwType = hwUsbController.getType();
         final UsbControllerModel usbController = new UsbControllerModel();
         UsbControllerModel.UsbControllerType type =
                  HardwareDeviceEnums.getUsbControllerType(hwType);
         usbController.setType(type);
         if (USBControllerType.EHCI.equals(hwType)) {
            usbController
                  .setPciSlotNumber(toVmSpecLong(hwUsbController.getEhciPciSlotNumber()));
            hwEhciController = hwUsbController;
         } else {
            usbController
                  .setPciSlotNumber(toVmSpecLong(hwUsbController.getPciSlotNumber()));
         }
         usbControllerMap.put(type.name(), usbController);
      }
      if (hwEhciController != null) {
         // Simulate a UHCI hw controller for the same pci slot number
         final UsbControllerModel usbUhciController = new UsbControllerModel();
         usbUhciController.setType(UsbControllerModel.UsbControllerType.UHCI);
         usbUhciController.setPciSlotNumber(toVmSpecLong(hwEhciController
               .getPciSlotNumber()));
         usbControllerMap.put(usbUhciController.getType().name(), usbUhciController);
      }
      vmSpec.setUsbControllers(usbControllerMap);
   }

   /**
    * Only the first video card is used, and extra cards are logged; with none, the spec's video
    * card is left unchanged.
    */
   private void addVideoCardsToSpec(
         VirtualMachineSpec vmSpec,
         Collection<VideoCard> videoCards,
         OvfHardwareImportContext hwCtx) {
      if (videoCards.isEmpty()) {
         return;
      }
      if (videoCards.size() > 1) {
         logger.warn("Multiple ({0}) video cards, will pick the first", videoCards.size());
      }
      VideoCard hwVideoCard = videoCards.iterator().next();
      final VideoCardModel videoCard = new VideoCardModel();
      videoCard.setEnable3dSupport(hwVideoCard.getEnable3d());
      videoCard.setGraphicsMemory(toVmSpecLong(hwVideoCard.getGraphicsMemorySizeInKB()));
      videoCard.setVideoRam(toVmSpecLong(hwVideoCard.getVideoRamSizeInKB()));
      videoCard.setNumDisplays(toVmSpecLong(hwVideoCard.getNumDisplays()));
      videoCard.setAutoDetect(hwVideoCard.getUseAutoDetect());
      VideoCardRenderType hwRenderType = hwVideoCard.getRenderType();
      if (hwRenderType != null) {
         VideoCardModel.RenderingMode renderingMode =
                  HardwareDeviceEnums.getVideoCardRenderType(hwRenderType);
         videoCard.setRenderingMode(renderingMode);
      }
      vmSpec.setVideoCard(videoCard);
   }

   /**
    * Only the first sound card is used, and extra cards are logged; the type is set only when one
    * is parsed.
    */
   private void addSoundCardsToSpec(
         VirtualMachineSpec vmSpec,
         Collection<SoundCard> soundCards,
         OvfHardwareImportContext hwCtx) {
      if (soundCards.isEmpty()) {
         return;
      }
      if (soundCards.size() > 1) {
         logger.warn("Multiple ({0}) sound cards, will pick the first", soundCards.size());
      }
      SoundCard hwSoundCard = soundCards.iterator().next();
      final SoundCardModel soundCard = new SoundCardModel();
      SoundCardType hwType = hwSoundCard.getType();
      if (hwType != null) {
         SoundCardModel.SoundCardType type =
               HardwareDeviceEnums.getSoundCardType(hwType);
         soundCard.setType(type);
      }
      soundCard.setPciSlotNumber(toVmSpecLong(hwSoundCard.getPciSlotNumber()));
      vmSpec.setSoundCard(soundCard);
   }

   /**
    * -1 means unset and gives null; any other value, such as 4, becomes 4L.
    */
   static Long toVmSpecLong(long hwLong) {
      if (-1 != hwLong) {
         return hwLong;
      } else {
         return VM_LONG_WHEN_NOT_SET;
      }
   }

   /**
    * An Integer counts as set according to HardwareCommons.isOptionalIntegerSet; otherwise the
    * result is null.
    */
   static Long toVmSpecLong(Integer hwOptionalInteger) {
      if (HardwareCommons.isOptionalIntegerSet(hwOptionalInteger)) {
         return hwOptionalInteger.longValue();
      } else {
         return VM_LONG_WHEN_NOT_SET;
      }
   }

   /**
    * A null shares level gives no shares object at all, even when a share count is present; the
    * count is copied only when it is set.
    */
   private static SharesInfo toSharesInfo(Allocation allocation) {
      SharesLevel hwSharesLevel = allocation.getSharesLevel();
      if (hwSharesLevel != null) {
         SharesInfo sharesInfo = new SharesInfo();
         SharesInfo.SharesLevel sharesLevel =
               HardwareDeviceEnums.getSharesLevel(hwSharesLevel);
         sharesInfo.setLevel(sharesLevel);
         Integer shares = allocation.getShares();
         if (HardwareCommons.isOptionalIntegerSet(shares)) {
            sharesInfo.setShares(toVmSpecLong(shares));
         }
         return sharesInfo;
      }
      return null;
   }

   /**
    * Limit and reservation pass through toVmSpecLong, so unset values become null, and shares come
    * from toSharesInfo.
    */
   private static CpuResourceAllocation toCpuResourceAllocation(Allocation allocation) {
      if (allocation != null) {
         CpuResourceAllocation resAlloc = new CpuResourceAllocation();
         resAlloc.setLimit(toVmSpecLong(allocation.getLimit()));
         resAlloc.setReservation(toVmSpecLong(allocation.getReservation()));
         resAlloc.setShares(toSharesInfo(allocation));
         return resAlloc;
      }
      return DEFAULT_CPU_RESOURCE_ALLOCATION;
   }

   /**
    * Builds the memory allocation the same way as the CPU allocation, from limit, reservation and
    * shares.
    */
   private static MemoryResourceAllocation toMemoryResourceAllocation(
         Allocation allocation) {
      if (allocation != null) {
         MemoryResourceAllocation resAlloc = new MemoryResourceAllocation();
         resAlloc.setLimit(toVmSpecLong(allocation.getLimit()));
         resAlloc.setReservation(toVmSpecLong(allocation.getReservation()));
         resAlloc.setShares(toSharesInfo(allocation));
         return resAlloc;
      }
      return DEFAULT_MEMORY_RESOURCE_ALLOCATION;
   }

   /**
    * The key has the form "<path>/<type><bus>:<unit>"; for example, path "/r", type "T", bus 0 and
    * unit 2 give "/r/T0:2". Export uses it to find device URLs, and import uses it to file
    * transfer items.
    */
   private String createDeviceKey(OvfHardwareContext hwCtx, String importType, Integer busNumber, Integer unitNumber) {
      String pathForDeviceKey = hwCtx.getPathForDeviceKey();
      return pathForDeviceKey + "/" + importType + busNumber + ":" + unitNumber;
   }

   /**
    * The nvram key is the path for the current node followed by "/nvram", as used on both export
    * and import.
    */
   private String createNvramKey(OvfHardwareContext hwCtx) {
      String pathForDeviceKey = hwCtx.getPathForDeviceKey();
      return pathForDeviceKey + "/" + "nvram";
   }

   /**
    * The controller type string comes from the type and subtype, while the bus and unit are read
    * from the device id by DiskUtil.
    */
   private String createDeviceKey(OvfHardwareContext hwCtx, String deviceId,
         DiskControllerType type, DiskControllerSubType subType) {
      String importType =
            ControllerTypeToVimType.getVimControllerType(type, subType);
      Integer busNumber = DiskUtil.getDiskDeviceControllerBusNumber(deviceId);
      Integer unitNumber = DiskUtil.getDiskDeviceUnitNumber(deviceId);
      return createDeviceKey(hwCtx, importType, busNumber, unitNumber);
   }

   /**
    * Floppy keys always use bus 0 and take the unit from the floppy's device id.
    */
   private String createFloppyDeviceKey(OvfHardwareContext hwCtx, String deviceId) {
      String importType = ControllerTypeToVimType.getFloppyControllerType();
      int busNumber = 0;
      int unitNumber = DeviceIdUtils.getMajor(deviceId);
      return createDeviceKey(hwCtx, importType, busNumber, unitNumber);
   }

   /**
    * Builds the import transfer key from the parsed controller's type and subtype, the same way
    * export does.
    */
   private String createImportKey(
         OvfHardwareImportContext hwCtx,
         String deviceId,
         DiskController diskController) {
      DiskControllerType type = diskController.getType();
      DiskControllerSubType subType = diskController.getSubType();
      return createDeviceKey(hwCtx, deviceId, type, subType);
   }

   /**
    * The privilege query always runs, while the datastore mapping runs only for resource pool
    * targets; other targets get an empty result at once. Both futures are combined into one
    * result.
    */
   @Override
   public Future<OvfParamsResult> queryOvf(OvfParamsContext ctx) {
      Future<OvfParamsResult> privilegeFuture = privilegeHandler.determineRequiredPrivileges(ctx);
      Future<OvfParamsResult> storageFuture;
      final TargetInfo targetInfo = ctx.getTargetInfo();
      if (targetInfo.isResourcePoolTarget()) {
         storageFuture = handleDatastoreMapping(ctx);
      } else {
         OvfParamsResult result = new OvfParamsResult();
         storageFuture = Futures.immediateFuture(result);
      }
      List<Future<OvfParamsResult>> futures = Arrays.asList(privilegeFuture, storageFuture);
      return FutureUtil.combineParamsResults(futures);
   }

   /**
    * The default mapping activity runs on the executor, and its result is merged with the user's
    * DatastoreMappingParams, which start with an empty list, by the transformer once the future
    * completes.
    */
   private Future<OvfParamsResult> handleDatastoreMapping(final OvfParamsContext ctx) {
      DatastoreMappingParams userParams =
            getOvfParameter(ctx, DatastoreMappingParams.class);
      GetDefaultDatastoreMappingActivity activity =
            new GetDefaultDatastoreMappingActivity(ctx);
      final Future<DatastoreMappingInfo> future = executor.submit(activity);
      OvfDatastoreMappingParamMerger transformer =
            new OvfDatastoreMappingParamMerger(new DatastoreMappingInfo(userParams,
                  Collections.emptyList()));
      return FutureUtil.transform(future, transformer);
   }

   /**
    * Parses every virtual system under each configuration the envelope yields, using a recording
    * callback for provider lookups. BIOS validation runs only for a pair with no parse errors.
    * Provider warnings are made distinct and sent as one validation warning, and parse errors,
    * warnings and infos each become one message.
    */
   protected OvfValidateResult validateTargetSync(OvfValidateContext ctx) {
      final RecordingIssuesCallback callback = new RecordingIssuesCallback();
      final TargetInfo targetInfo = ctx.getTargetInfo();
      final HardwareConfigurationProvider hwConfigProvider =
            hwConfigLookup.getProvider(targetInfo, callback);
      final HardwareVersionProvider hwVersionProvider =
            hwVersionLookup.getVersionProvider(targetInfo, callback);
      final EnvelopeElement envelope = ctx.getEnvelope();
      final Collection<String> configurations = EnvelopeUtils.getConfigurations(envelope);
      final Collection<VirtualSystemElement> virtualSystems =
            EnvelopeUtils.getVirtualSystemElements(envelope);
      Collection<OvfIssue> allParseInfos = new ArrayList<OvfIssue>();
      Collection<OvfIssue> allParseWarnings = new ArrayList<OvfIssue>();
      Collection<OvfIssue> allParseErrors = new ArrayList<OvfIssue>();
      for (VirtualSystemElement vs : virtualSystems) {
         VirtualHardwareSectionElement hardwareSection;
         try {
            hardwareSection =
                  HardwareSectionSelector.getPreferredHardwareSection(vs,
                        hwVersionProvider);
         } catch (NoSupportedVersionsException e) {
            Collection<String> versions = e.getVersions();
            logger.info("No supported versions; got {0}", versions);
            OvfIssue ovfIssue = e.getAsOvfIssue();
            allParseErrors.add(ovfIssue);
            continue;
         }
         for (String configuration : configurations) {
            HardwareConverterInput input;
            try {
               input =
                     new HardwareConverterInput(vs, hardwareSection, configuration);
            } catch (OvfException e) {
               allParseErrors.addAll(e.getIssues());
               continue;
            }
            final HardwareConverterContext context =
                  new DefaultHardwareConverterContext(envelope, hwConfigProvider,
                        hwVersionProvider);
            HardwareConverterResult hardwareConverterResult =
                  HardwareConverter.parseHardwareSection(input, context);
            Collection<OvfIssue> infos = hardwareConverterResult.getInfos();
            allParseInfos.addAll(infos);
            Collection<OvfIssue> parseWarnings = hardwareConverterResult.getWarnings();
            allParseWarnings.addAll(parseWarnings);
            Collection<OvfIssue> parseErrors = hardwareConverterResult.getErrors();
            allParseErrors.addAll(parseErrors);
            if (parseErrors.isEmpty()) {
               final Hardware hardware = hardwareConverterResult.getHardware();
               VmBiosHandler.BiosValidateResult biosValidateResult =
                     vmBiosHandler.validate(vs, hardware, configuration);
               final Collection<OvfIssue> biosInfos = biosValidateResult.getInfos();
               allParseInfos.addAll(biosInfos);
               final Collection<OvfIssue> biosErrors = biosValidateResult.getErrors();
               allParseErrors.addAll(biosErrors);
            }
         }
      }
      final OvfValidateResult result = new OvfValidateResult();
      Collection<ParseIssue> warningsGettingProvider =
            callback.getWarningsGettingProvider();
      Collection<ParseIssue> warningsGettingConfig =
            callback.getWarningsGettingConfig();
      Collection<ParseIssue> warningsGettingVersionProvider =
            callback.getWarningsGettingVersionProvider();
      // The three callback lists are merged only when at least one of them has an issue, and
      // duplicates are removed before the warning is built.
      int hwConfigIssueCount =
            warningsGettingProvider.size() +
                  warningsGettingConfig.size() +
                  warningsGettingVersionProvider.size();
      if (hwConfigIssueCount > 0) {
         Collection<ParseIssue> hwConfigIssues =
               new ArrayList<ParseIssue>(hwConfigIssueCount);
         hwConfigIssues.addAll(warningsGettingProvider);
         hwConfigIssues.addAll(warningsGettingConfig);
         hwConfigIssues.addAll(warningsGettingVersionProvider);
         Collection<ParseIssue> distinct =
               HardwareConfigIssueCommons.getDistinct(hwConfigIssues);
         logger.debug("Got {0} issues of which {1} are distinct", hwConfigIssues.size(),
               distinct.size());
         final OvfWarning ovfParseWarning = new OvfWarning();
         ovfParseWarning.setCategory(OvfMessage.Category.VALIDATION);
         ovfParseWarning.setIssues(new ArrayList<ParseIssue>(distinct));
         result.addWarning(ovfParseWarning);
      }
      if (allParseErrors.size() > 0) {
         final OvfError error = OvfParseErrorFactory.asOvfParseError(allParseErrors);
         result.addError(error);
      }
      if (allParseWarnings.size() > 0) {
         final OvfWarning warning = OvfParseErrorFactory.asOvfParseWarning(allParseWarnings);
         result.addWarning(warning);
      }
      if (allParseInfos.size() > 0) {
         final OvfInfo info = OvfParseErrorFactory.asOvfParseInfo(allParseInfos);
         result.addInfo(info);
      }
      return result;
   }

   /**
    * Declares that DeploymentOptionConfigHandler must run before this handler's import.
    */
   @Override
   public Collection<Class<? extends ConfigHandler>> getImportDependsOn() {
      return Collections.singleton(DeploymentOptionConfigHandler.class);
   }

   /**
    * Keeps the stack of tree nodes from the root to the node being processed. Subclasses turn that
    * path into the device-key prefix, and push and pop calls must be balanced.
    */
   private abstract static class OvfHardwareContext {
      protected final Stack<VAppTree> hierarchy = new Stack<VAppTree>();

      public abstract String getPathForDeviceKey();

      public void push(VAppTree tree) {
         this.hierarchy.push(tree);
      }

      /**
       * Compares by identity; any other node on top throws AssertionError, which is thrown whether
       * or not assertions are enabled.
       */
      public void pop(VAppTree tree) {
         VAppTree popped = this.hierarchy.pop();
         if (tree != popped) {
            logger.error(
                  "Expected to pop {0}, got {1} - contents of stack after: {2}", tree,
                  popped, this.hierarchy);
            throw new AssertionError("Unexpected top of stack - unbalanced push/pops?");
         }
      }

      /**
       * Called after a full walk; a non-empty stack means some push had no matching pop.
       */
      public void assertHierarchyEmpty() {
         if (this.hierarchy.size() > 0) {
            logger.error("Expected hierarchy to be empty, but contents is {0}",
                  this.hierarchy);
            throw new AssertionError("Hierarchy is not empty - unbalanced push/pops?");
         }
      }
   }

   /**
    * A non-static inner class because it reads spLookup from the handler. It holds accumulators
    * for the whole export, such as disk elements, networks, storage groups, hierarchy mappings and
    * the file counter, and also per-VM controller and device maps that are cleared on push.
    */
   private class OvfHardwareExportContext extends OvfHardwareContext implements
         HardwareSectionCreatorContext {

      private final OvfExportContext exportContext;
      private final OvfExportResult exportResult;

      private final Collection<DiskElement> diskElements = new LinkedList<DiskElement>();
      private final Map<String, DiskControllerReference> deviceIdToCtrlRef =
            new HashMap<String, DiskControllerReference>();
      private final Collection<String> networkNames = new LinkedList<String>();
      private final Map<String, String> storageGroupNameToId =
            new HashMap<String, String>();
      private final Map<List<VAppTree>, String> hierarchyToStorageGroupId =
            new HashMap<List<VAppTree>, String>();
      private final Collection<List<VAppTree>> allHierarchies =
            new ArrayList<List<VAppTree>>();
      private final Map<String, String> cachedStorageProfileIdToName =
            new HashMap<String, String>();
      /**
       * Starts at 1 and is shared by every VM in the export, so file numbers never repeat within
       * one envelope.
       */
      private int currentFileNumber = 1;

      private final Map<String, HardwareBase> deviceIdToHw =
            new HashMap<String, HardwareBase>();
      private final Map<HardwareBase, Integer> hwToInstanceId =
            new HashMap<HardwareBase, Integer>();

      public OvfHardwareExportContext(OvfExportContext ctx) {
         this.exportContext = ctx;
         this.exportResult = new OvfExportResult(ctx.getEnvelope());
      }

      public VAppTree getTree() {
         return this.exportContext.getTree();
      }

      public EnvelopeElement getEnvelope() {
         return this.exportContext.getEnvelope();
      }

      /**
       * Only checked when assertions are enabled; the envelope must have a References element.
       */
      private EnvelopeElement.References getReferences() {
         EnvelopeElement.References references = getEnvelope().getReferences();
         assert (references != null) : "No references";
         return references;
      }

      public Collection<EnvelopeElement.References.FileElement> getFileElements() {
         return this.getReferences().getFiles();
      }

      public void addFileElement(EnvelopeElement.References.FileElement fileElement) {
         this.getReferences().addFile(fileElement);
      }

      public Collection<DiskElement> getDiskElements() {
         return this.diskElements;
      }

      public void addDiskElement(DiskElement diskElement) {
         this.diskElements.add(diskElement);
      }

      /**
       * The contains check on a LinkedList is linear, and it keeps the first position of each
       * name.
       */
      public void addNetworkElementIfNotExists(String networkName) {
         if (!this.networkNames.contains(networkName)) {
            this.networkNames.add(networkName);
         }
      }

      public Collection<String> getNetworkNames() {
         return this.networkNames;
      }

      /**
       * New ids are "group" plus the map size plus one, so the first name gets "group1" and the
       * second "group2", while a name seen before returns its existing id.
       */
      public String addStorageGroupSectionIfNotExists(String storageGroupName) {
         final String groupId = this.storageGroupNameToId.get(storageGroupName);
         if (groupId != null) {
            return groupId;
         }
         String newGroupId = "group" + (this.storageGroupNameToId.size() + 1);
         this.storageGroupNameToId.put(storageGroupName, newGroupId);
         return newGroupId;
      }

      public Map<String, String> getStorageGroupNameToId() {
         return this.storageGroupNameToId;
      }

      public void addedDiskController(
            String deviceId,
            DiskControllerReference ctrlRef) {
         this.deviceIdToCtrlRef.put(deviceId, ctrlRef);
      }

      public DiskControllerReference getDiskController(String deviceId) {
         return this.deviceIdToCtrlRef.get(deviceId);
      }

      /**
       * The prefix is the root tree's name, not the current VM's, falling back to "disk-vdcs" when
       * that name is empty. For example, a root named "app" gives "app-1.iso", then "app-2.flp",
       * across all VMs.
       */
      public String issueFileName(String extension) {
         String fileNamePrefix = "disk-vdcs";
         final String vAppTreeName = this.exportContext.getTree().getName();
         if (StringUtils.isNotEmpty(vAppTreeName)) {
            fileNamePrefix = vAppTreeName;
         }
         return fileNamePrefix + "-" + (this.currentFileNumber++) + "." + extension;
      }

      /**
       * Clearing on push makes the controller and device maps per-VM, so two VMs may use the same
       * device ids without colliding.
       */
      @Override
      public void push(VAppTree tree) {
         super.push(tree);
         this.deviceIdToCtrlRef.clear();
         this.deviceIdToHw.clear();
         this.hwToInstanceId.clear();
      }

      /**
       * Each node adds "/" and the value of the managed object reference from its id; an id that
       * does not parse adds "/<id>-invalidMoref" and a warning. For example, nodes with values
       * "r1" and "v2" give "/r1/v2".
       */
      @Override
      public String getPathForDeviceKey() {
         StringBuilder sb = new StringBuilder();
         for (VAppTree tree : this.hierarchy) {
            String vapiId = tree.getVapiId();
            try {
               ManagedObjectReference moref = IdUtils.getMoRef(vapiId);
               sb.append("/").append(moref.getValue());
            } catch (IllegalArgumentException e) {
               logger.warn("Unexpected vAPI id {0} underneath {1}", vapiId, sb);
               sb.append("/").append(vapiId).append("-invalidMoref");
            }
         }
         return sb.toString();
      }

      /**
       * Stores a copy of the current path, since the live stack keeps changing during the walk.
       */
      public void addStorageSection(String storageGroupId) {
         final List<VAppTree> hierarchySnapshot = new ArrayList<VAppTree>(hierarchy);
         hierarchyToStorageGroupId.put(hierarchySnapshot, storageGroupId);
      }

      public Map<List<VAppTree>, String> getHierarchyToStorageGroupId() {
         return hierarchyToStorageGroupId;
      }

      public Collection<List<VAppTree>> getAllHierarchies() {
         return allHierarchies;
      }

      /**
       * The snapshot is taken before popping, so it includes the node being left; every visited
       * node adds one path.
       */
      @Override
      public void pop(VAppTree tree) {
         List<VAppTree> hierarchySnapshot = new ArrayList<VAppTree>(hierarchy);
         allHierarchies.add(hierarchySnapshot);
         super.pop(tree);
      }

      /**
       * containsKey is used, so a null name returned by the lookup is cached as well and the
       * lookup is not repeated.
       */
      public String getStorageProfileName(String storageProfileId) {
         if (cachedStorageProfileIdToName.containsKey(storageProfileId)) {
            return cachedStorageProfileIdToName.get(storageProfileId);
         }
         String storageProfileName = spLookup.getStorageProfileName(storageProfileId);
         cachedStorageProfileIdToName.put(storageProfileId, storageProfileName);
         return storageProfileName;
      }

      public OvfExportResult getExportResult() {
         return exportResult;
      }

      public OvfExportContext getExportContext() {
         return exportContext;
      }

      /**
       * Keyed by spec device id; a later device with the same id replaces the earlier one for the
       * current VM.
       */
      public void recordHw(String deviceId, HardwareBase hwBase) {
         deviceIdToHw.put(deviceId, hwBase);
      }

      public Map<String, HardwareBase> getDeviceIdToHw() {
         return deviceIdToHw;
      }

      /**
       * Maps a model entity to its OVF instance id, which createDeviceIdToInstanceId joins with
       * the device ids.
       */
      public void recordInstanceId(HardwareBase hwBase, int instanceId) {
         hwToInstanceId.put(hwBase, instanceId);
      }

      public Map<HardwareBase, Integer> getHwToInstanceId() {
         return hwToInstanceId;
      }

      /**
       * Passes the nvram file id for a virtual system through to the export context.
       */
      public void recordVsOvfIdToNvramFileId(String vsOvfId, String nvramFileId) {
         exportContext.recordVsOvfIdToNvramFileId(vsOvfId, nvramFileId);
      }
   }

   /**
    * Holds the import result, the global and per-group disk settings, and the target providers,
    * which createHardwareImportContext sets after construction; the instance-id map is cleared on
    * each push.
    */
   private static class OvfHardwareImportContext extends OvfHardwareContext {
      private DiskSetting diskSetting;
      private Map<String, DiskSetting> groupNameToDiskSetting;
      private HardwareConfigurationProvider hwConfigProvider;
      private HardwareVersionProvider hwVersionProvider;
      private final Map<String, String> instanceIdToDeviceId =
            new HashMap<String, String>();
      private final OvfImportContext importContext;
      private final OvfImportResult importResult;

      public OvfHardwareImportContext(OvfImportContext ctx) {
         this.importContext = ctx;
         this.importResult = new OvfImportResult(ctx.getTree());
      }

      @Override
      public void push(VAppTree tree) {
         super.push(tree);
         this.instanceIdToDeviceId.clear();
      }

      /**
       * The root adds its name and every deeper node adds its OVF id, each passed through
       * StringUtil.normalizeEntityName; for example, root "A" with child "vm1" gives "/" +
       * normalized "A" + "/" + normalized "vm1".
       */
      @Override
      public String getPathForDeviceKey() {
         StringBuilder sb = new StringBuilder();
         boolean isRoot = true;
         for (VAppTree tree : this.hierarchy) {
            String entityName;
            if (isRoot) {
               // The root is keyed by its name, children by their OVF id
               entityName = tree.getName();
               isRoot = false;
            } else {
               entityName = tree.getOvfId();
            }
            sb.append("/").append(StringUtil.normalizeEntityName(entityName));
         }
         return sb.toString();
      }

      public DiskSetting getDiskSetting() {
         return this.diskSetting;
      }

      public void setDiskSetting(DiskSetting globalDiskSetting) {
         this.diskSetting = globalDiskSetting;
      }

      /**
       * Returns null for an unmapped group; the map must have been set first by
       * createHardwareImportContext.
       */
      public DiskSetting getDiskSettingByStorageGroup(String groupName) {
         return this.groupNameToDiskSetting.get(groupName);
      }

      public void setGroupNameToDiskSetting(
            Map<String, DiskSetting> groupNameToDiskSetting) {
         this.groupNameToDiskSetting = groupNameToDiskSetting;
      }

      public Map<String, String> getInstanceIdToDeviceId() {
         return this.instanceIdToDeviceId;
      }

      public OvfImportResult getImportResult() {
         return this.importResult;
      }

      public OvfImportContext getImportContext() {
         return this.importContext;
      }

      public HardwareConfigurationProvider getHwConfigProvider() {
         return hwConfigProvider;
      }

      public void setHwConfigProvider(HardwareConfigurationProvider hwConfigProvider) {
         this.hwConfigProvider = hwConfigProvider;
      }

      public HardwareVersionProvider getHwVersionProvider() {
         return hwVersionProvider;
      }

      public void setHwVersionProvider(HardwareVersionProvider hwVersionProvider) {
         this.hwVersionProvider = hwVersionProvider;
      }
   }

   /**
    * Immutable target choice for disks: profile, datastore and provisioning type, any of which may
    * be null to mean that no choice was given at this level.
    */
   private static class DiskSetting {
      private final String targetProfileId;
      private final String targetDatastoreId;
      private final DiskProvisioningType targetDiskProvisioningType;

      public DiskSetting(String targetProfileId, String targetDatastoreId,
            DiskProvisioningType targetDiskProvisioningType) {
         this.targetProfileId = targetProfileId;
         this.targetDatastoreId = targetDatastoreId;
         this.targetDiskProvisioningType = targetDiskProvisioningType;
      }

      public String getTargetProfileId() {
         return targetProfileId;
      }

      public String getTargetDatastoreId() {
         return targetDatastoreId;
      }

      public DiskProvisioningType getTargetDiskProvisioningType() {
         return targetDiskProvisioningType;
      }

      /**
       * Used in log output; it lists all three fields, nulls included.
       */
      @Override
      public String toString() {
         return new ToStringBuilder(this)
            .append("targetProfileId", this.targetProfileId)
            .append("targetDatastoreId", this.targetDatastoreId)
            .append("targetDiskProvisioningType", this.targetDiskProvisioningType)
            .toString();
      }
   }

}
