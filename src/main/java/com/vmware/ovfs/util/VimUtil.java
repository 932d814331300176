package com.vmware.ovfs.util;

import com.vmware.ovf.util.StringUtil;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.VAppTree;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vdcs.VAppTypes;
import com.vmware.vim.binding.impl.vim.ResourceAllocationInfoImpl;
import com.vmware.vim.binding.impl.vim.ResourceConfigSpecImpl;
import com.vmware.vim.binding.impl.vim.SharesInfoImpl;
import com.vmware.vim.binding.impl.vim.vApp.EntityConfigInfoImpl;
import com.vmware.vim.binding.impl.vim.vApp.OvfSectionSpecImpl;
import com.vmware.vim.binding.impl.vim.vApp.VAppImportSpecImpl;
import com.vmware.vim.binding.impl.vim.vApp.VmConfigSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.VmImportSpecImpl;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ImportSpec;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OvfConsumer.OstNode;
import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;
import com.vmware.vim.binding.vim.vApp.EntityConfigInfo;
import com.vmware.vim.binding.vim.vApp.OvfSectionInfo;
import com.vmware.vim.binding.vim.vApp.OvfSectionSpec;
import com.vmware.vim.binding.vim.vApp.VAppConfigSpec;
import com.vmware.vim.binding.vim.vApp.VmConfigSpec;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualCdrom;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualFloppy;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class VimUtil {

   private static final Logger logger = LoggerHelper.getLogger(VimUtil.class.getName());

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /**
    * Given the configSpec map and the VMware vApp or VM configuration (vappTree), create the
    * appropriate importSpec to pass to vCenter for instantiation.
    * @param vappTree The VMware vApp/VM configuration.
    * @param configSpecs The map of vCenter config specs indexed by the path of normalized OVF IDs.
    * @param ostNode The OvfConsumer OstNode tree describing the OVF describing the VMware vApp/VM.
    * @return The appropriate importSpec to pass to vCenter for instantiation.
    */
   public ImportSpec createImportSpec(VAppTree vappTree, Map<String, Object> configSpecs, OstNode ostNode) {
      // The root has an empty parent key and depth 0, so it alone gets the instantiation OST.
      return createImportSpec(vappTree, configSpecs, "", ostNode, 0);
   }

   /**
    * Recursively-called method given the parent's key (parentKey), the configSpec Map,
    * the configuration (vappTree), create the appropriate importSpec. During the _first_ invocation,
    * parentKey should be the empty string.
    * @param vappTree The VMware vApp/VM configuration.
    * @param configSpecs The map of vCenter config specs indexed by the path of normalized OVF IDs.
    * @param parentKey The key of the vApp's parent (empty string for the first invocation).
    * @param ostNode The OvfConsumer OstNode tree describing the OVF describing the VMware vApp/VM.
    * @param depth The depth in the tree of the current vappTree node.
    * @return The appropriate importSpec to pass to vCenter for instantiation.
    */
   private ImportSpec createImportSpec(VAppTree vappTree, Map<String, Object> configSpecs, String parentKey, OstNode ostNode, int depth) {
      // Each configSpec has a key constructed from the tree hierarchy and normalized OVF IDs.
      // key should match the corresponding key in configSpecs
      String key = new StringBuilder(parentKey).append("/").append(
            StringUtil.normalizeEntityName(vappTree.getOvfId())).toString();

      // A missing spec is fatal. It is logged and thrown as an InternalServerError naming the key.
      Object configSpec = configSpecs.get(key);
      if (configSpec == null) {
         com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(InternalServerError.class,
               MessageKeys.unexpected_error_config_spec_not_found, key);
         logger.error(error, "");
         throw error;
      }

      // This runs before the type branch below. For a VM it may create the VAppConfig that the
      // transport step later reads.
      patchConfigSpecWithUnknownSections(vappTree, configSpec);

      ImportSpec importSpec;
      if (vappTree.isVApp()) {
         // Get the vApp to create a configSpec for.
         VAppTypes.ConfigSpec vappSpec = vappTree.getVAppSpec();

         // Create a vApp importSpec and set the Name and Child[] entries
         VAppImportSpecImpl vAppImportSpec = new VAppImportSpecImpl();
         vAppImportSpec.setName(vappSpec.getVApp().getName());

         // Use the prepared vApp config spec.
         VAppConfigSpec vAppConfigSpec = (VAppConfigSpec) configSpec;
         vAppImportSpec.setVAppConfigSpec(vAppConfigSpec);

         // Add the necessary resource allocation settings
         ResourceConfigSpec resourceSpec = getResourceConfigSpec();
         vAppImportSpec.setResourcePoolSpec(resourceSpec);

         // Add each configuration from our child subtree.
         List<ImportSpec> subImportSpecs = new ArrayList<ImportSpec>();
         for (VAppTree child : vappTree.getChildren()) {
            // Children get this node's key as their parent key and one more level of depth. Their
            // order is kept in the Child array.
            subImportSpecs.add(createImportSpec(child, configSpecs, key, ostNode, depth + 1));
         }
         vAppImportSpec.setChild(subImportSpecs.toArray(new ImportSpec[] {}));
         importSpec = vAppImportSpec;
      } else {
         VmImportSpecImpl vmImportSpec = new VmImportSpecImpl();

         // If the VM specifies the "transport" attribute, we need to update the
         // ConfigSpec's VAppConfig.OvfEnvironmentTransport accordingly.
         String[] transport = vappTree.getTransport();
         if (!StringUtils.isEmpty(transport)) {
            VmConfigSpec vmVappConfig = ((ConfigSpec) configSpec).getVAppConfig();
            vmVappConfig.setOvfEnvironmentTransport(transport);
         }

         patchConfigSpecWithIsos(vappTree, (ConfigSpec) configSpec);
         vmImportSpec.setConfigSpec((ConfigSpec) configSpec);
         importSpec = vmImportSpec;
      }

      // The tag is the raw OVF ID, not the normalized key.
      EntityConfigInfo entityConfig = new EntityConfigInfoImpl();
      // Tag the entity with its OVF ID.
      entityConfig.setTag(vappTree.getOvfId());
      importSpec.setEntityConfig(entityConfig);

      // ostNode is always the root, so every call searches the whole OST from the top. A node
      // renamed by an earlier call keeps its new ID for later searches.
      updateOvfId(ostNode, vappTree);

      // Set the ostNode tree as the instantiation OST. Do this only once as the entire importSpec
      // hierarchy shares the same instantiation OST.
      if (depth == 0) {
         importSpec.setInstantiationOst(ostNode);
      }

      return importSpec;
   }

   /**
    * Updates the ID of the matching OST node with the OVF ID from the vApp configuration.
    * vApp nodes are matched by name, VM nodes by OVF ID prefix.
    * @return true if a node was updated.
    */
   private boolean updateOvfId(OstNode ostNode, VAppTree vappTree) {
      // With no tree or no root there is nothing to match. The caller ignores the result.
      if (ostNode == null || vappTree == null) {
         return false;
      }
      boolean isOstVApp = vappTree.isVApp();
      OstNode[] childNodes = ostNode.getChild();
      if (childNodes == null) {
         return false;
      }
      for (OstNode node: childNodes) {
         if (isOstVApp) {
            if ("virtualSystemCollection".equals(node.getType())) {
               // vApp nodes match by name, ignoring case, against the OST node ID. Only collection
               // nodes are examined, so a VM node never matches here.
               if (vappTree.getName().equalsIgnoreCase(node.getId())) {
                  node.setId(vappTree.getOvfId());
                  return true;
               } else {
                  if (updateOvfId(node, vappTree)) {
                     return true;
                  }
               }
            }
         } else {
            if ("virtualSystemCollection".equals(node.getType())) {
               if (updateOvfId(node, vappTree)) {
                  return true;
               }
            } else {
               // VM nodes match when the OVF ID starts with the node's ID, and the first match in
               // child order wins. For example, node ID "web" and OVF ID "web-01" give the node
               // the new ID "web-01".
               if (vappTree.getOvfId().startsWith(node.getId())) {
                  node.setId(vappTree.getOvfId());
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Propagates the captured unknown XML sections into the created configSpec.<br>
    * Add the operation "add" to each section.
    */
   private void patchConfigSpecWithUnknownSections(VAppTree treeInfo, Object configSpec) {
      // Get the unknown sections to add.
      List<OvfSectionInfo> ovfSections = treeInfo.getUnknownOvfSections();
      // An empty list leaves the spec untouched. The list itself must not be null.
      if (ovfSections.isEmpty()) {
         return;
      }

      VmConfigSpec configSpecToUpdate;
      if (treeInfo.isVApp()) {
         configSpecToUpdate = (VAppConfigSpec) configSpec;
      } else {
         ConfigSpec vmConfig = (ConfigSpec) configSpec;
         VmConfigSpec vmVappConfig = vmConfig.getVAppConfig();
         // A VM spec may have no vApp config yet, so one is created to hold the sections.
         if (vmVappConfig == null) {
            vmVappConfig = new VmConfigSpecImpl();
            vmConfig.setVAppConfig(vmVappConfig);
         }
         configSpecToUpdate = vmVappConfig;
      }

      // Create the spec to add each section.
      List<OvfSectionSpec> ovfSectionSpecs = new ArrayList<OvfSectionSpec>();
      for (OvfSectionInfo ovfSection : ovfSections) {
         OvfSectionSpec spec = new OvfSectionSpecImpl();
         spec.setInfo(ovfSection);
         spec.setOperation(ArrayUpdateSpec.Operation.add);
         ovfSectionSpecs.add(spec);
      }

      OvfSectionSpec[] ovfSectionSpecsToSet = ovfSectionSpecs.toArray(new OvfSectionSpec[ovfSectionSpecs.size()]);
      // Replaces any ovfSection array already on the spec rather than merging with it.
      configSpecToUpdate.setOvfSection(ovfSectionSpecsToSet);
   }

   /**
    * Sets file names for the file backings of all cdrom and floppy devices in the configSpec
    * and marks those files to be created.
    */
   private void patchConfigSpecWithIsos(VAppTree treeInfo, ConfigSpec configSpec) {
      // This number is used to avoid creating duplicate boot device: 0 for the first, 1 for the second, etc.
      int deviceImageNumber = 0;

      // Look through all devices that the configSpec introduces for bootable devices.
      // Manipulate the backing of the those to have a new generated unique image name.
      for (VirtualDeviceSpec deviceSpec : configSpec.getDeviceChange()) {
         VirtualDevice device = deviceSpec.getDevice();

         if (device instanceof VirtualCdrom || device instanceof VirtualFloppy) {
            VirtualDevice.BackingInfo deviceBackingInfo = device.getBacking();
            if (deviceBackingInfo instanceof VirtualDevice.FileBackingInfo) {
               VirtualDevice.FileBackingInfo deviceIsoBackingInfo = (VirtualDevice.FileBackingInfo) deviceBackingInfo;
               String backingName = null;

               if (device instanceof VirtualCdrom)
                  backingName = ".iso";
               else if (device instanceof VirtualFloppy)
                  backingName = ".flp";
               else {
                  logger.warn("Unexpected device {0} - will use ISO extension", device.getClass());
                  backingName = ".iso";
               }

               // The name is built from the VM path and a per-VM counter. A path of "[ds]
               // vm/vm.vmx" with counter 0 on a CD-ROM gives "[ds] vm/vm.vmx _deviceImage-0.iso".
               // String.valueOf turns a null path into "null".
               String fileName = new StringBuilder(String.valueOf(configSpec.getFiles().getVmPathName())).append(
                                         " _deviceImage-").append(deviceImageNumber).append(backingName).toString();
               deviceIsoBackingInfo.setFileName(fileName);
               // Marks the backing file to be created along with the VM.
               deviceSpec.setFileOperation(VirtualDeviceSpec.FileOperation.create);
               // Increment the device image number since the next device to process is going to have a different number.
               deviceImageNumber++;
            }
         }
      }
   }

   /**
    * Returns the default resource config spec for a vApp resource pool.
    */
   private ResourceConfigSpec getResourceConfigSpec() {
      // CPU and memory get identical settings: normal shares (500), no reservation, no limit (-1)
      // and an expandable reservation. New objects are built on every call, so no two vApps share
      // an allocation.
      SharesInfoImpl cpuSharesInfo = new SharesInfoImpl();
      cpuSharesInfo.setLevel(SharesInfo.Level.normal);
      cpuSharesInfo.setShares(500);

      ResourceAllocationInfoImpl cpuAllocation = new ResourceAllocationInfoImpl();
      cpuAllocation.setReservation(0L);
      cpuAllocation.setLimit(-1L);
      cpuAllocation.setExpandableReservation(true);
      cpuAllocation.setShares(cpuSharesInfo);

      SharesInfoImpl memSharesInfo = new SharesInfoImpl();
      memSharesInfo.setLevel(SharesInfo.Level.normal);
      memSharesInfo.setShares(500);

      ResourceAllocationInfoImpl memAllocation = new ResourceAllocationInfoImpl();
      memAllocation.setReservation(0L);
      memAllocation.setLimit(-1L);
      memAllocation.setExpandableReservation(true);
      memAllocation.setShares(memSharesInfo);

      ResourceConfigSpecImpl resourceConfigSpec = new ResourceConfigSpecImpl();
      resourceConfigSpec.setCpuAllocation(cpuAllocation);
      resourceConfigSpec.setMemoryAllocation(memAllocation);

      return resourceConfigSpec;
   }

   @SneakyThrows
   public String getNetworkName(String id) {
      String networkName = null;
      ManagedObjectReference networkMoref = IdUtils.getMoRef(id);

      // try-with-resources returns the handle to the factory even when the lookup throws.
      // @SneakyThrows rethrows checked exceptions without declaring them.
      try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
         Network network = vcVimHandle.getInventory().getNetwork(networkMoref);
         networkName = network.getName();
      }

      return networkName;
   }

   public void setVcVimHandleFactory(VcVimHandleFactory vcVimHandleFactory) {
      this.vcVimHandleFactory = vcVimHandleFactory;
   }

   @SneakyThrows
   public String getVcServerGuid() {
      try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
         AboutInfo aboutInfo = vcVimHandle.getSvc().getAboutinfo();
         return aboutInfo.getInstanceUuid();
      }
   }

   /*
    * Recursively turns off eager scrubbing for all flat virtual disks in the import spec.
    */
   public void disableVirtualDiskEagerScrub(final ImportSpec importSpec) {
      // Any other ImportSpec must be a VmImportSpecImpl, or the cast throws ClassCastException.
      if (importSpec instanceof VAppImportSpecImpl) {
         VAppImportSpecImpl importSpecVapp = (VAppImportSpecImpl) importSpec;
         for (ImportSpec child : importSpecVapp.getChild()) {
            disableVirtualDiskEagerScrub(child);
         }
      } else {
         VmImportSpecImpl importSpecVm = (VmImportSpecImpl) importSpec;
         ConfigSpec configSpec = importSpecVm.getConfigSpec();
         for (VirtualDeviceSpec virtualDeviceSpec : configSpec.getDeviceChange()) {
            VirtualDevice virtualDevice = virtualDeviceSpec.getDevice();
            if (virtualDevice instanceof VirtualDisk) {
               VirtualDisk virtualDisk = (VirtualDisk) virtualDevice;
               VirtualDevice.BackingInfo backendInfo = virtualDisk.getBacking();
               if (backendInfo instanceof VirtualDisk.FlatVer2BackingInfo) {
                  VirtualDisk.FlatVer2BackingInfo fileBackingInfo = (VirtualDisk.FlatVer2BackingInfo) backendInfo;
                  // Boolean.TRUE.equals also covers a null flag. Only disks explicitly set to
                  // eager scrub are changed and logged.
                  if (Boolean.TRUE.equals(fileBackingInfo.getEagerlyScrub())) {
                     fileBackingInfo.setEagerlyScrub(false);
                     logger.debug("Disabled eager scrub for virtual disk: {0}", virtualDisk);
                  }
               }
            }
         }
      }
   }

}
