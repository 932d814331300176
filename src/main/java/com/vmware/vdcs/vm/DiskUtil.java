/*
 * Converts user storage models into VIM device change specs, and reads a VM's configuration back
 * into those models. Disks are keyed by IDs such as "scsi1:0" and controllers by IDs such as
 * "scsi1". Regex parsers split each ID into a common controller type, a bus number and a unit
 * number, and that triple is matched against a VirtualDevice array. Callers build that array from
 * the VM's current devices, from the non-remove pending specs, or from both. The disk path shares
 * one controller-key-to-disk-count map across its add, edit and remove stages, and each stage
 * updates it as specs accumulate. New devices get negative temporary keys counting down from a
 * fixed seed per stage. fillBacking is a later pass over a finished ConfigSpec that gives any disk
 * without a backing a file or raw-mapping backing. The VIM handle factory sits in a static field
 * set by a bean setter, so getDefaultDeviceKeys needs a container-created instance first.
 */
package com.vmware.vdcs.vm;

import com.vmware.ovfs.util.DeviceIdCompareUtil;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vdcs.DeltaDiskSpec;
import com.vmware.vcenter.vdcs.DiskControllerModel;
import com.vmware.vcenter.vdcs.DiskModel;
import com.vmware.vcenter.vdcs.DiskModel.PersistenceMode;
import com.vmware.vcenter.vdcs.DiskSpec;
import com.vmware.vcenter.vdcs.RdmDiskSpec;
import com.vmware.vcenter.vdcs.VmStorageModel;
import com.vmware.vcenter.vdcs.VmdkDiskSpec;
import com.vmware.vdcs.storagefabric.api.ProfileConfigInfo;
import com.vmware.vdcs.vm.rp.DatastoreSelection;
import com.vmware.vim.binding.impl.vim.vm.device.ParaVirtualSCSIControllerImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualAHCIControllerImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualBusLogicControllerImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDiskImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualIDEControllerImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualLsiLogicControllerImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualLsiLogicSASControllerImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualNVDIMMImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualNVMEControllerImpl;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.device.ParaVirtualSCSIController;
import com.vmware.vim.binding.vim.vm.device.VirtualBusLogicController;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualDiskOption;
import com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicController;
import com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicSASController;
import com.vmware.vim.binding.vim.vm.device.VirtualNVDIMM;
import com.vmware.vim.binding.vim.vm.device.VirtualNVMEController;
import com.vmware.vim.binding.vim.vm.device.VirtualSATAController;
import com.vmware.vim.binding.vim.vm.device.VirtualSCSIController;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.util.PmemUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * DiskUtil provides utility functions for creating disk device specs and finding devices from VIM specs.
 *
 */
public class DiskUtil {
	
   private static final Logger logger = LoggerHelper.getLogger(DiskUtil.class.getName());

   /**
    * Matches a whole disk ID: letters, bus digits, a colon, then unit digits. For example
    * "scsi1:0" yields groups "scsi", "1", ":" and "0", while "scsi1:0x" or "1:0" fail because both
    * ends are anchored. Uppercase letters also match, but the type is later compared with the
    * lowercase COMMON_TYPE_* strings, so "SCSI1:0" parses yet matches no controller type.
    */
   private static final String DISK_DEVICE_ID_REGEX = "(^[A-Za-z]+)([\\d]+)([:])([\\d]+)$";
   private static final Pattern DISK_DEVICE_ID_PATTERN = Pattern.compile(DISK_DEVICE_ID_REGEX);

   /**
    * Matches a whole controller ID: letters then digits only. For example "nvme0" yields "nvme"
    * and "0", while a disk-form ID such as "nvme0:1" does not match because of the colon.
    */
   private static final String CONTROLLER_DEVICE_ID_REGEX = "(^[A-Za-z]+)([\\d]+)$";
   private static final Pattern CONTROLLER_DEVICE_ID_PATTERN = Pattern.compile(CONTROLLER_DEVICE_ID_REGEX);
   
   // Common type for disk controllers
   public static final String COMMON_TYPE_IDE = "ide";
   /**
    * These lowercase prefixes are what device IDs must start with; the comparisons against them
    * use equals, so they are case-sensitive, and the four SCSI controller kinds all share "scsi".
    */
   public static final String COMMON_TYPE_SCSI = "scsi";
   public static final String COMMON_TYPE_SATA = "sata";
   public static final String COMMON_TYPE_NVME = "nvme";
   
   /**
    * Serves as the DynamicID type when an existing disk is read back by getDiskId, and as the
    * resourceType value that makes createDiskBacking build a VMDK file backing; RDM_DISK plays the
    * same two roles for raw device mappings.
    */
   public static final String DATASTORE_FILE = "com.vmware.vcenter.storage.DatastoreFile";
   public static final String RDM_DISK = "com.vmware.vcenter.storage.RdmDisk";

   /**
    * Factory for vCenter VIM handles.
    */
   private static VcVimHandleFactory vcVimHandleFactory;

   /**
    * Spring calls this setter on a bean instance, but it writes a static field that every static
    * method shares. Until it has run, vcVimHandleFactory is null and getDefaultDeviceKeys fails
    * with a NullPointerException.
    */
   @Autowired
   public void setVcVimHandleFactory(VcVimHandleFactory vcVimHandleFactory) {
      DiskUtil.vcVimHandleFactory = vcVimHandleFactory;
   }


   /**
     * Get VirtualDevice array from VirtualDeviceSpec List.
     *
     * @param existingDeviceSpecList
     * @return VirtualDevice[]
     */
    public static VirtualDevice[] getDeviceFromDeviceSpec(List<VirtualDeviceSpec> existingDeviceSpecList) {

        // Specs whose operation is remove are left out, so the array shows the device set as it
        // will be after the pending changes; add and edit specs both contribute their device
        // objects.
        List<VirtualDevice> virtualDevices = new ArrayList<VirtualDevice>();

        for (VirtualDeviceSpec vds : existingDeviceSpecList) {

            if(!vds.getOperation().equals(VirtualDeviceSpec.Operation.remove)) {
                virtualDevices.add(vds.getDevice());
            }
        }
        
        // List order is kept, and an empty spec list gives an empty array rather than null, so the
        // lookups below scan nothing and return null.
        return virtualDevices.toArray(new VirtualDevice[]{});
    }
    
   /**
    * Create device config specs for hard disk controllers to be added or removed based on user input.
    *
    * @param controllers
    * @param existingDeviceSpecList
    * @param defaultDeviceKeys
    * @return
    */
   public static List<VirtualDeviceSpec> createControllerDeviceSpec(Map<String, DiskControllerModel> controllers,
         List<VirtualDeviceSpec> existingDeviceSpecList, Set<Integer> defaultDeviceKeys) {

      // In this overload the only devices known are those in the pending spec list; devices
      // already on the VM but not in a spec cannot be matched.
      VirtualDevice[] virtualDevices = getDeviceFromDeviceSpec(existingDeviceSpecList);
      return createControllerDeviceSpec(controllers, virtualDevices, defaultDeviceKeys);
   }
   
   /**
    * Create device config specs for hard disk controllers to be added or removed based on user input.
    *
    * @param controllers
    * @param existingDevices
    * @param existingDeviceSpecList
    * @param defaultDeviceKeys
    * @return
    */
   public static List<VirtualDeviceSpec> createControllerDeviceSpec(Map<String, DiskControllerModel> controllers,
         VirtualDevice[] existingDevices, List<VirtualDeviceSpec> existingDeviceSpecList, 
         Set<Integer> defaultDeviceKeys) {

       VirtualDevice[] newDevices = getDeviceFromDeviceSpec(existingDeviceSpecList);
       // Current devices come first, then the pending ones; ArrayUtils.addAll copies the other
       // array when one side is null. A device that appears in both arrays, such as one under an
       // edit spec, is found in its current form, because every lookup here returns the first
       // match.
       VirtualDevice[] virtualDevices = (VirtualDevice[]) ArrayUtils.addAll(existingDevices, newDevices);

       return createControllerDeviceSpec(controllers, virtualDevices, defaultDeviceKeys);
   }
   
   /**
    * Create device config specs for hard disk controllers to be added or removed based on user input.
    *
    * @param controllers
    * @param virtualDevices
    * @param defaultDeviceKeys
    * @return
    */
   public static List<VirtualDeviceSpec> createControllerDeviceSpec(Map<String, DiskControllerModel> controllers,
         VirtualDevice[] virtualDevices, Set<Integer> defaultDeviceKeys) {
      logger.debug("input controllers = {0}", controllers);

      // The map value decides the action. A null value asks to remove the controller at that ID. A
      // non-null model is queued for adding only if no controller of the same common type and bus
      // number exists yet. A model that matches an existing controller produces no spec at all, so
      // its type or PCI slot is not changed here.
      List<DiskControllerModel> addDiskControllers = new ArrayList<DiskControllerModel>();
      List<DiskControllerModel> removeDiskControllers = new ArrayList<DiskControllerModel>();

      for (Map.Entry<String, DiskControllerModel> controllerEntry: controllers.entrySet()) {
         DiskControllerModel curController = controllerEntry.getValue();
         String curControllerDeviceId = controllerEntry.getKey();
         
         // A blank key fails here with a RuntimeException. A non-blank key of the wrong form fails
         // later, inside splitControllerDeviceId, with an IllegalArgumentException.
         if(StringUtils.isBlank(curControllerDeviceId)) {
             logger.error("disk controller device ID null or empty. controllerEntry={0}", controllerEntry);
             throw new RuntimeException("disk controller device ID cannot be null or empty");
         }

         if (curController == null) {
            // Removal needs only the ID to find the controller, so a placeholder model carrying
            // just the device ID stands in for the null value.
            curController = new DiskControllerModel();
            curController.setDeviceId(curControllerDeviceId);
            removeDiskControllers.add(curController);
         } else {
            // The map key overwrites any deviceId already in the caller's model, so the key is the
            // only source of the ID; this changes the caller's object in place.
            curController.setDeviceId(curControllerDeviceId);
            VirtualController controller = findDiskController(virtualDevices, curControllerDeviceId);
            if (controller == null) {
               addDiskControllers.add(curController);
            }
         }
      }

      List<VirtualDeviceSpec> addDevices;
      List<VirtualDeviceSpec> removeDevices;
      // New controllers take temporary keys counting down from -200 (-200, -201, …). The disk
      // stages count down from -100 and -50, so the ranges stay apart as long as each stage
      // assigns fewer keys than the gap to the next seed.
      final int AVAILABLE_KEY_START = -200;
      // The returned list holds all add specs first, then all remove specs;
      // createControllerAddConfigSpec does not need the device array, and gets it only for
      // signature symmetry.
      addDevices = createControllerAddConfigSpec(virtualDevices, AVAILABLE_KEY_START, addDiskControllers);
      // Only IDs that resolve to an existing controller yield a remove spec; an ID with nothing
      // behind it is dropped without an error.
      removeDevices = createControllerRemoveConfigSpec(virtualDevices, removeDiskControllers, defaultDeviceKeys);

      List<VirtualDeviceSpec> deviceSpecList = new ArrayList<VirtualDeviceSpec>();
      deviceSpecList.addAll(addDevices);
      deviceSpecList.addAll(removeDevices);

      return deviceSpecList;
   }

   private static List<VirtualDeviceSpec> createControllerAddConfigSpec(VirtualDevice[] virtualDevices,
         int keySeed, List<DiskControllerModel> addControllers) {

      // This set is local to one call, so keys are unique only within the batch; a second call
      // starts again at the seed.
      Set<Integer> assignedKeys = new HashSet<Integer>();
      List<VirtualDeviceSpec> vDeviceSpecs = new LinkedList<VirtualDeviceSpec>();

      for (final DiskControllerModel curController : addControllers) {
         // For example, three controllers to add with seed -200 get keys -200, -201 and -202 in
         // iteration order.
         final int controllerKey = getNewKey(keySeed, assignedKeys);
         vDeviceSpecs.add(createControllerAddConfigSpec(curController, controllerKey));
      }

      return vDeviceSpecs;
   }

   private static VirtualDeviceSpec createControllerAddConfigSpec(DiskControllerModel diskController, int key) {

      // The kind of controller comes from the ID prefix when it is "ide", and from the model's
      // type otherwise; for non-IDE IDs the prefix beyond that is not compared with the model
      // type.
      DiskControllerType controllertype = getControllerType(diskController);
      // The bus number is always taken from the ID, for example "scsi2" gives 2.
      Integer busNumber = getControllerDeviceControllerBusNumber(diskController.getDeviceId());

      // A model whose type maps to UNKNOWN, for example a null type on "sata0", reaches the
      // default branch of createDiskController and fails with an IllegalArgumentException.
      VirtualController newController = createDiskController(controllertype, key, busNumber);

      // A PCI slot is set only when the model supplies one; otherwise slotInfo stays unset. The
      // Long is narrowed with intValue.
      if(diskController.getPciSlotNumber() != null) {
          VirtualDevice.PciBusSlotInfo slotInfo = new VirtualDeviceImpl.PciBusSlotInfoImpl();
          slotInfo.setPciSlotNumber(diskController.getPciSlotNumber().intValue());
          newController.setSlotInfo(slotInfo);
      }

      VirtualDeviceSpec spec = new VirtualDeviceSpecImpl();
      spec.setOperation(VirtualDeviceSpec.Operation.add);
      spec.setDevice(newController);
      return spec;
   }

   private static DiskControllerType getControllerType(DiskControllerModel diskController) {
      // Set default disk type
      DiskControllerType controllertype = DiskControllerType.UNKNOWN;

      // IDE controllers are recognized by the device id prefix, all others by the model type
      String type = getControllerDeviceControllerType(diskController.getDeviceId());
      // Example: "ide0" gives IDE whatever the model type says, while "scsi0" with LSI_LOGIC_SAS
      // gives SCSILSISAS.
      if (COMMON_TYPE_IDE.equals(type)) {
         controllertype = DiskControllerType.IDE;
      } else {
         controllertype = convertToDiskControllerType(diskController.getType());
      }
      return controllertype;
   }

   /**
    * A null type, or any value not listed here, maps to UNKNOWN, which createDiskController
    * rejects.
    */
   private static DiskControllerType convertToDiskControllerType(DiskControllerModel.DiskControllerType type) {
      if (DiskControllerModel.DiskControllerType.BUS_LOGIC == type) {
         return DiskControllerType.SCSIBUSLOGIC;
      } else if (DiskControllerModel.DiskControllerType.LSI_LOGIC_PARALLEL == type) {
         return DiskControllerType.SCSILSILOGIC;
      } else if (DiskControllerModel.DiskControllerType.LSI_LOGIC_SAS == type) {
         return DiskControllerType.SCSILSISAS;
      } else if (DiskControllerModel.DiskControllerType.PARA_VIRTUALIZED == type) {
         return DiskControllerType.SCSIPARAVIRTUAL;
      } else if (DiskControllerModel.DiskControllerType.AHCI == type) {
         return DiskControllerType.SATAAHCI;
      } else if (DiskControllerModel.DiskControllerType.NVME == type) {
         return DiskControllerType.NVME;
      } else {
         return DiskControllerType.UNKNOWN;
      }
   }

   private static List<VirtualDeviceSpec> createControllerRemoveConfigSpec(VirtualDevice[] virtualDevices,
         List<DiskControllerModel> removeControllers, Set<Integer> defaultDeviceKeys) {

      List<VirtualDeviceSpec> vDeviceSpecs = new LinkedList<VirtualDeviceSpec>();

      // Each placeholder's ID is parsed again and matched by common type and bus number. The spec
      // then carries the matched device object itself, whose key tells the server which controller
      // to remove.
      for (final DiskControllerModel diskController : removeControllers) {
         final VirtualController controller = findDiskController(virtualDevices, diskController.getDeviceId());
         if (controller != null) {
            final VirtualDeviceSpec deviceSpec = createDeviceRemoveConfigSpec(controller);
            vDeviceSpecs.add(deviceSpec);
         }
      }

      logger.debug("controllers to remove = {0}", removeControllers);
      logger.debug("constructed remove disk controller vim.deviceSpecList={0}", vDeviceSpecs);

      return vDeviceSpecs;
   }

   /**
    * Create device config specs for hard disks to be added, edited or removed based on user input.
    *
    * @param disks
    * @param existingDeviceSpecList
    * @param defaultDeviceKeys
    * @return
    */
   public static List<VirtualDeviceSpec> createDiskDeviceSpec(Map<String, DiskModel> disks,
           List<VirtualDeviceSpec> existingDeviceSpecList, Set<Integer> defaultDeviceKeys) {

       // As in the controller overloads, the devices come only from the pending specs, without
       // their remove entries.
       VirtualDevice[] virtualDevices = getDeviceFromDeviceSpec(existingDeviceSpecList);
       return createDiskDeviceSpec(disks, virtualDevices, defaultDeviceKeys);
   }
   
   /**
    * Same merge as the controller overload: current devices first, then the non-removed pending
    * devices. When keys repeat, lookups find the current copy.
    */
   public static List<VirtualDeviceSpec> createDiskDeviceSpec(Map<String, DiskModel> disks, VirtualDevice[] existingDevices,
           List<VirtualDeviceSpec> existingDeviceSpecList, Set<Integer> defaultDeviceKeys) {

       VirtualDevice[] newDevices = getDeviceFromDeviceSpec(existingDeviceSpecList);
       VirtualDevice[] virtualDevices = (VirtualDevice[]) ArrayUtils.addAll(existingDevices, newDevices);

       return createDiskDeviceSpec(disks, virtualDevices, defaultDeviceKeys);
   }
   
   /**
    * Create device config specs for hard disks to be added, edited or removed based on user input.
    *
    * @param disks
    * @param virtualDevices
    * @param defaultDeviceKeys
    * @return
    */
   public static List<VirtualDeviceSpec> createDiskDeviceSpec(Map<String, DiskModel> disks, VirtualDevice[] virtualDevices, 
         Set<Integer> defaultDeviceKeys) {
      logger.debug("input disks = {0}", disks);

      // Map of controllerKey / deviceCount, used to keep track of added/removed disks for every controller.
      final Map<Integer, Integer> controllerKeyDeviceCountMap = new HashMap<Integer, Integer>();

      // The parameter is replaced by the map DeviceIdCompareUtil.getOrderedMap returns, and the
      // classification loop below walks that map.
      disks = DeviceIdCompareUtil.getOrderedMap(disks);

      // Seeds the count map from disks that already exist, counting only VirtualDisk devices. For
      // example, two disks on controller 1000 and one on 1001 give {1000=2, 1001=1}, and a CD-ROM
      // on 1000 adds nothing.
      if (virtualDevices != null) {
         logger.debug("existing virtual device count={0}", virtualDevices.length);
         for(VirtualDevice vd: virtualDevices) {
            if(vd instanceof VirtualDisk) {
               incrementControllerDeviceCount(controllerKeyDeviceCountMap, vd.getControllerKey());
            }
         }
      } else {
         logger.debug("existing virtual device count={0}", 0);
      }
      logger.debug("controller key/device-count map = {0}", controllerKeyDeviceCountMap);

      List<DiskSettings> addDisks = new ArrayList<DiskSettings>();
      List<DiskSettings> updateDisks = new ArrayList<DiskSettings>();
      List<DiskSettings> removeDisks = new ArrayList<DiskSettings>();

      // Each entry is sorted into one list. A null value goes to remove if a disk exists there and
      // is ignored otherwise. A model goes to add when nothing sits at its ID, and to update when
      // a VirtualDisk is there. Any other kind of device at that ID is an error.
      for (Map.Entry<String, DiskModel> diskEntry: disks.entrySet()) {
         DiskModel disk = diskEntry.getValue();
         String curDiskKey = diskEntry.getKey();
         
         if(StringUtils.isBlank(curDiskKey)) {
             logger.error("disk key null or empty. diskEntry={0}", diskEntry);
             throw new RuntimeException("disk key cannot be null or empty");
         }

         if (disk == null) {
            // The constructor parses the ID and throws an IllegalArgumentException for a malformed
            // one before any lookup happens.
            DiskSettings diskSetting = new DiskSettings(curDiskKey);

            VirtualDevice virtualDisk = findDiskDevice(virtualDevices, curDiskKey);
            if(virtualDisk != null) {
                // diskId carries the VIM device key as a decimal string, for example key 2000
                // becomes "2000". The remove stage parses it back to find the device.
                String diskId = Integer.toString(virtualDisk.getKey());
                diskSetting.setDiskId(diskId);
                removeDisks.add(diskSetting);
            } else {
               logger.debug("disk with diskId {0} does not exist. ignoring.", curDiskKey);
            }
         } else {
            // The map key overwrites the model's own deviceId, and this mutates the caller's
            // DiskModel.
            disk.setDeviceId(curDiskKey);
            VirtualDevice existingDevice = findDiskDevice(virtualDevices, disk.getDeviceId());            
            // findDiskDevice returns whatever device sits at that controller and unit, disk or
            // not, which is why the key is checked with isVirtualDisk below.
            String diskKey = (existingDevice != null) ? String.valueOf(existingDevice.getKey()) : null;

            if (diskKey == null) {
               addDisks.add(new DiskSettings(disk));
            } else {
               if (isVirtualDisk(diskKey, virtualDevices)) {
                  DiskSettings diskSetting = new DiskSettings(disk);
                  // When an update gives no capacity, the current size is copied in; without it
                  // createDiskEditConfigSpec would send 0 KB and a null byte count.
                  if (disk.getCapacity() == null) {
                     Long sizeInBytes = getCapacityInBytes((VirtualDisk)existingDevice);
                     diskSetting.setSizeInBytes(sizeInBytes);
                  }
                  diskSetting.setDiskId(diskKey);
                  updateDisks.add(diskSetting);
               } else {
                  // For example, a CD-ROM at "ide0:0" that is given a DiskModel ends here with a
                  // RuntimeException.
                  logger.error("device with vim key={0} is not a disk. input disk id={1}", diskKey, curDiskKey); 
                  throw new RuntimeException("device with key " + diskKey + " is not a disk"); 
               }
            }
         }
      }

      List<VirtualDeviceSpec> addDevices;
      List<VirtualDeviceSpec> updateDevices;
      List<VirtualDeviceSpec> removeDevices;

      final int AVAILABLE_KEY_START = -100;
      // The stage order matters. Add runs first and raises the counts of its target controllers.
      // Edit reads those counts when deciding whether a controller left behind can be removed.
      // Remove runs last and lowers the counts. The result keeps adds, then edits, then removes.
      addDevices = createHardDiskAddConfigSpec(virtualDevices, AVAILABLE_KEY_START, addDisks, controllerKeyDeviceCountMap);
      updateDevices = createHardDiskEditConfigSpec(virtualDevices, updateDisks, controllerKeyDeviceCountMap, defaultDeviceKeys);
      removeDevices = createHardDiskRemoveConfigSpec(virtualDevices, removeDisks, controllerKeyDeviceCountMap, defaultDeviceKeys);

      List<VirtualDeviceSpec> deviceSpecList = new ArrayList<VirtualDeviceSpec>();
      deviceSpecList.addAll(addDevices);
      deviceSpecList.addAll(updateDevices);
      deviceSpecList.addAll(removeDevices);
      
      return deviceSpecList;
   }
   
   /**
    * Returns false for a null array. Otherwise it returns true as soon as any device with the
    * parsed key is a VirtualDisk. The key string always comes from an int, so parseInt does not
    * fail on it here.
    */
   private static boolean isVirtualDisk(String diskKey, VirtualDevice[] virtualDevices) {
       if(virtualDevices == null) {
           return false;
       }
       
       int key = Integer.parseInt(diskKey);
       
       for(VirtualDevice vd: virtualDevices) {
           if(vd.getKey() == key) {
               if(vd instanceof VirtualDisk) {
                   return true;
               }
           }
       }
       
       return false;
   }
   
   /**
    * Gives the VIM key as a string, or null when nothing sits at that controller and unit. Any
    * device counts, not only disks.
    */
   private static String findVimDiskKey(VirtualDevice[] virtualDevices, String deviceId) {
       VirtualDevice virtualDisk = findDiskDevice(virtualDevices, deviceId);
       return (virtualDisk != null) ? Integer.toString(virtualDisk.getKey()) : null;
   }

   /**
    * Collects the keys of the devices a VM gets by default, as reported by the VM's environment
    * browser. The edit stage uses them so it never removes such a controller. The
    * try-with-resources block returns the borrowed handle even when a call throws.
    */
   public static Set<Integer> getDefaultDeviceKeys(URI vmId) {
      // get default device keys
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         ManagedObjectReference vmMoRef = IdUtils.getMoRef(vmId);
         VirtualMachine vm = vcHandle.getInventory().getVm(vmMoRef);
         ManagedObjectReference envBrowserRef = vm.getEnvironmentBrowser();
         EnvironmentBrowser envBrowser = vcHandle.getSvc().getStubFactory().getEnvironmentBrowser(envBrowserRef);
         // Null is passed for both the configuration option key and the host, and only the keys of
         // the returned default devices are kept.
         ConfigOption vmConfigOption = envBrowser.queryConfigOption(null, null);
         Set<Integer> deviceKeys = new HashSet<>();
         for(VirtualDevice device:vmConfigOption.getDefaultDevice()) {
            deviceKeys.add(device.getKey());
         }
         return deviceKeys;
      }
   }

   /**
    * Creates a list of {@link VirtualDeviceSpec}s required for hard disks to be added,
    * based on created disk settings. Controller key will be set for disks based on their
    * bus number and bus type.
    *   
    * @param virtualDevices
    * @param keySeed
    * @param diskSettings
    * @param controllerKeyDeviceCountMap
    * @return List<VirtualDeviceSpec> for hard disks to be added. 
    */
   public static List<VirtualDeviceSpec> createHardDiskAddConfigSpec(VirtualDevice[] virtualDevices,
         int keySeed, List<DiskSettings> diskSettings, Map<Integer, Integer> controllerKeyDeviceCountMap) {

      // The creator asserts that keySeed is negative. It resolves each disk's controller, builds
      // the specs, and updates the shared count map and the controllers' device lists.
      VirtualDiskConfigCreator config = new VirtualDiskConfigCreator(virtualDevices, keySeed, diskSettings, controllerKeyDeviceCountMap);
      List<VirtualDeviceSpec> deviceSpecList = config.create();

      logger.debug("disks to add = {0}", diskSettings);
      logger.debug("constructed add disk vim.deviceSpecList={0}", deviceSpecList);

      return deviceSpecList;
   }

   // remove refers to remove every device found from the input.
   public static List<VirtualDeviceSpec> createHardDiskRemoveConfigSpec(VirtualDevice[] virtualDevices,
         List<DiskSettings> diskSettings, Map<Integer, Integer> controllerKeyDeviceCountMap, Set<Integer> defaultDeviceKeys) {

      // Every setting here must carry a diskId set by the classify loop. The ID is parsed back to
      // the VIM key, so a blank diskId would make parseInt throw NumberFormatException.
      List<VirtualDeviceSpec> vDeviceSpecs = new LinkedList<VirtualDeviceSpec>();
      for (final DiskSettings diskSetting: diskSettings) {
         final VirtualDisk hardDisk = (VirtualDisk) findDevice(virtualDevices, Integer.parseInt(diskSetting.getDiskId()));
         // The controller is located by the disk's own controllerKey, so its count is lowered for
         // the controller the disk is on now, not for the one its ID names.
         final VirtualController controller = (VirtualController) findDevice(virtualDevices, hardDisk.getControllerKey());
         final VirtualDeviceSpec deviceSpec = createDeviceRemoveConfigSpec(hardDisk);
         // FileOperation.destroy asks the server to delete the disk's backing file as well as
         // detach the device.
         deviceSpec.setFileOperation(VirtualDeviceSpec.FileOperation.destroy);
         vDeviceSpecs.add(deviceSpec);

         // decrement count
         decrementControllerDeviceCount(controllerKeyDeviceCountMap, controller.getKey());
      }

      logger.debug("disks to remove = {0}", diskSettings);
      logger.debug("constructed remove disk vim.deviceSpecList={0}", vDeviceSpecs);

      return vDeviceSpecs;
   }

   public static List<VirtualDeviceSpec> createHardDiskEditConfigSpec(VirtualDevice[] virtualDevices,
         List<DiskSettings> diskSettings, Map<Integer, Integer> controllerKeyDeviceCountMap, Set<Integer> defaultDeviceKeys) {

      // Disks whose target controller (the requested bus type and number) already exists get an
      // edit spec that points at it. Disks whose target controller is not among the devices are
      // collected and handed to a VirtualDiskConfigCreator at the end.
      List<VirtualDeviceSpec> vDeviceSpecs = new LinkedList<VirtualDeviceSpec>();
      List<DiskSettings> diskThatChangedControllers = new ArrayList<DiskSettings>();

      for(final DiskSettings diskSetting: diskSettings) {
         // The disk is found by the key stored in diskId, and its current controller by the disk's
         // controllerKey.
         final VirtualDisk hardDisk = (VirtualDisk) findDevice(virtualDevices, Integer.parseInt(diskSetting.getDiskId()));
         final VirtualController curController = (VirtualController) findDevice(virtualDevices, hardDisk.getControllerKey());

         // type of the controller cannot be changed.
         final DiskControllerType oldType = DiskControllerType.getDiskType(curController);
         final String newType = diskSetting.getBusType();

         // The VIM kind of the current controller must map to the requested prefix. A disk on an
         // LSI Logic controller requested at "scsi2:0" passes, because all four SCSI kinds map to
         // "scsi". The same disk requested at "sata0:1" fails with a RuntimeException.
         if(!checkIfControllerTypesMatch(oldType, newType)) {
            throw new RuntimeException("unsupported disk controller type");
         }

         // The target is matched by common type and bus number, for example "scsi" and 2 finds a
         // paravirtual or LSI controller with bus number 2.
         final VirtualController newController = findDiskController(virtualDevices, newType, diskSetting.getBusNumber());
         
         // This disk needs to be moved to a different controller.
         if(newController == null) {
            diskThatChangedControllers.add(diskSetting);
            
            // For the sake of decrementing old controller key device count.
            decrementControllerDeviceCount(controllerKeyDeviceCountMap, curController.getKey());
         } else {
            // This disk stays on the same controller type.
            final VirtualDeviceSpec deviceSpec = createDiskEditConfigSpec(hardDisk, diskSetting, newController.getKey());
            vDeviceSpecs.add(deviceSpec);

            // The count is raised only when the disk really changes controller; an edit that stays
            // on its controller leaves the counts as they are.
            if (hardDisk.getControllerKey() != newController.getKey()) {
               incrementControllerDeviceCount(controllerKeyDeviceCountMap, newController.getKey());
            }

            // Remove the old controller as long as it's not a default controller, not in controllerKeyDeviceCountMap
            // and does not have any more devices under it.
            if(defaultDeviceKeys != null && !defaultDeviceKeys.contains(curController.getKey()) 
                  && !controllerKeyDeviceCountMap.containsKey(curController.getKey())) {
               // These conditions must hold for the old controller to be removed: default keys
               // were supplied, the controller is not a default device, and the count map has no
               // entry for it. findDevices then lists every device still pointing at it in the
               // array, including this disk, whose controllerKey there is unchanged.
               VirtualDevice[] devices = findDevices(virtualDevices, curController.getKey());
               // A length of 1 means this disk is the only device on the old controller. For
               // example, moving the sole disk from controller 1001 to 1000 adds a remove spec for
               // 1001, while a second disk on 1001 keeps it.
               if(curController.getKey() != newController.getKey() && devices.length == 1 ) {
                  VirtualDeviceSpec ctrlDeviceSpec = createDeviceRemoveConfigSpec(curController);
                  vDeviceSpecs.add(ctrlDeviceSpec);
               }
            }
         }
      }

      // Now create the add specs for disks moved to a controller not found among the existing devices.
      VirtualDiskConfigCreator config = new VirtualDiskConfigCreator(virtualDevices, -50, diskThatChangedControllers, controllerKeyDeviceCountMap);
      // Moved disks get keys counting down from -50 only if they have no diskId. The creator
      // resolves the controller in the same device array that gave null above, so a disk listed
      // here ends in the creator's InvalidArgument error for a missing controller.
      vDeviceSpecs.addAll(config.create());

      logger.debug("disks to update/edit = {0}", diskSettings);
      logger.debug("constructed update/edit disk vim.deviceSpecList={0}", vDeviceSpecs);

      return vDeviceSpecs;
   }

   /**
    * An absent key starts at 1, for example {} becomes {5=1} and then {5=2}.
    */
   private static void incrementControllerDeviceCount(Map<Integer, Integer> controllerKeyDeviceCountMap, int controllerKey) {
      if(controllerKeyDeviceCountMap.containsKey(controllerKey)) {
         final int deviceCount = controllerKeyDeviceCountMap.get(controllerKey);
         controllerKeyDeviceCountMap.put(controllerKey, deviceCount + 1);
      } else {
         controllerKeyDeviceCountMap.put(controllerKey, 1);
      }
   }

   /**
    * An entry is removed instead of being set to zero, so a missing key means no devices. Lowering
    * a missing key does nothing, so counts never go negative; for example {5=1} becomes {}.
    */
   private static void decrementControllerDeviceCount(Map<Integer, Integer> controllerKeyDeviceCountMap, int controllerKey) {
      if(controllerKeyDeviceCountMap.containsKey(controllerKey)) {
         final int deviceCount = controllerKeyDeviceCountMap.get(controllerKey);
         if (deviceCount-1 == 0) {
            controllerKeyDeviceCountMap.remove(controllerKey);
         } else {
            controllerKeyDeviceCountMap.put(controllerKey, deviceCount-1);
         }
      }
   }


   /**
    * The spec holds the given device object as it is; no file operation is set, so callers that
    * want file deletion set it themselves.
    */
   private static VirtualDeviceSpec createDeviceRemoveConfigSpec(VirtualDevice device) {
      VirtualDeviceSpec spec = new VirtualDeviceSpecImpl();
      spec.setOperation(VirtualDeviceSpec.Operation.remove);
      spec.setDevice(device);
      return spec;
   }

   /**
    * Builds a new disk object that keeps the old disk's key, device info, backing, connectable,
    * slot, shares, I/O allocation, disk object ID and flash cache settings. Only the controller
    * key, unit number and capacity change, so the edit moves or resizes the disk in one spec.
    */
   private static VirtualDeviceSpec createDiskEditConfigSpec(VirtualDisk hardDisk, DiskSettings diskSetting, int newControllerKey) {
      Long diskCapacityBytes = diskSetting.getSizeInBytes();
		// The KB figure uses integer division, so it truncates. For example 1,610,612,736 bytes
		// gives 1,572,864 KB and 1,500 bytes gives 1 KB, while a null byte count gives 0 KB
		// alongside the null.
		long diskCapacityKB = diskCapacityBytes == null ? 0 : diskCapacityBytes / 1024;
      VirtualDisk modifiedDisk = new VirtualDiskImpl(hardDisk.getKey(),
            hardDisk.getDeviceInfo(),
            hardDisk.getBacking(), hardDisk.getConnectable(),
            hardDisk.getSlotInfo(), newControllerKey,
            (int) diskSetting.getUnitNumber(), diskCapacityKB, diskCapacityBytes, hardDisk.getShares(),
            hardDisk.getStorageIOAllocation(), hardDisk.getDiskObjectId(), hardDisk.getVFlashCacheConfigInfo(),
            null, null, null,
            false);

      VirtualDeviceSpec spec = new VirtualDeviceSpecImpl();
      spec.setOperation(VirtualDeviceSpec.Operation.edit);
      spec.setDevice(modifiedDisk);
      // The profile is attached only when the setting names a storage profile; otherwise the spec
      // carries none.
      if(diskSetting.getStorageProfileId() != null) {
         ProfileSpec profile = VmUtils.newDefinedProfileSpec(diskSetting.getStorageProfileId());
         spec.setProfile(new ProfileSpec[] {profile});
      }
      return spec;
   }

   /**
    * A linear scan that returns the first device whose key matches, or null for a null array or no
    * match; with repeated keys the earlier copy wins.
    */
   public static VirtualDevice findDevice(VirtualDevice[] virtualDevices, int deviceKey) {
      if (virtualDevices == null) {
         return null;
      }
      for (VirtualDevice device : virtualDevices) {
         if (device.getKey() == deviceKey) {
            return device;
         }
      }

      return null;
   }
   
   /**
    * Builds the device array from the specs, leaving out removes, and then resolves the disk ID
    * against it.
    */
   public static VirtualDevice findDiskDevice(List<VirtualDeviceSpec> deviceSpecList, String diskDeviceId) {
       VirtualDevice[] virtualDevices = getDeviceFromDeviceSpec(deviceSpecList);
       return findDiskDevice(virtualDevices, diskDeviceId);
   }

   /**
    * The ID is parsed into type, bus and unit, and a malformed ID throws an
    * IllegalArgumentException from splitDiskDeviceId. A null array returns null before any
    * parsing.
    */
   public static VirtualDevice findDiskDevice(VirtualDevice[] virtualDevices, String diskDeviceId) {
      if (virtualDevices == null) {
         return null;
      }
      String controllerType = getDiskDeviceControllerType(diskDeviceId);
      Integer busNumber = getDiskDeviceControllerBusNumber(diskDeviceId);
      Integer unitNumber = getDiskDeviceUnitNumber(diskDeviceId);
      return findDevice(virtualDevices, controllerType, busNumber, unitNumber);
   }

   /**
    * Resolution takes two steps: first the controller by common type and bus, with a warning and a
    * null result when none matches, then the device at that unit number on the controller.
    */
   public static VirtualDevice findDevice(VirtualDevice[] virtualDevices, String controllerType, Integer busNumber, Integer unitNumber) {
      if (virtualDevices == null) {
         return null;
      }

      final VirtualController controller = findDiskController(virtualDevices, controllerType, busNumber);

      if (controller == null) {
         logger.warn("unable to find controller with type={0},  busNumber={1}", controllerType, busNumber);
         return null;
      }

      return findVirtualDiskByUnitNumber(controller, controllerType, unitNumber, virtualDevices);
   }

   /**
    * Only the device keys the controller lists itself are examined, each resolved in the array.
    * Keys not present in the array are skipped, and the first device whose unit number equals the
    * requested one is returned.
    */
   public static VirtualDevice findVirtualDiskByUnitNumber(VirtualController controller,
         String controllerType, Integer unitNumber, VirtualDevice[] virtualDevices) {
      if (controller != null && controller.getDevice() != null) {
         for (int deviceKey : controller.getDevice()) {
            VirtualDevice candidate = findDevice(virtualDevices, deviceKey);
            if (candidate != null && candidate.getUnitNumber().equals(unitNumber)) {
               return candidate;
            }
         }
      }
      return null;
   }

   /**
    * Collects every device whose controllerKey equals the given key, disk or not, and skips
    * devices whose controllerKey is null.
    */
   private static VirtualDevice[] findDevices(VirtualDevice[] virtualDevices, int controllerKey) {
      List<VirtualDevice> devices = new LinkedList<VirtualDevice>();
      for (VirtualDevice device : virtualDevices) {
         if(device.getControllerKey() != null && device.getControllerKey() == controllerKey) {
            devices.add(device);
         }
      }
      return devices.toArray(new VirtualDevice[devices.size()]);
   }

   /**
    * Builds an add spec for a new device; callers decide whether to add a file operation and a
    * profile.
    */
   private static VirtualDeviceSpec createDeviceConfigSpec(VirtualDevice device) {
      VirtualDeviceSpec spec = new VirtualDeviceSpecImpl();
      spec.setOperation(VirtualDeviceSpec.Operation.add);
      spec.setDevice(device);
      return spec;
   }

   /**
    * The ID must be in controller form; a disk-form ID such as "scsi0:1" makes
    * splitControllerDeviceId throw.
    */
   private static VirtualController findDiskController(VirtualDevice[] virtualDevices, String controllerDeviceId) {
      String controllerType = getControllerDeviceControllerType(controllerDeviceId);
      Integer busNumber = getControllerDeviceControllerBusNumber(controllerDeviceId);
      return findDiskController(virtualDevices, controllerType, busNumber);
   }

   /**
    * Returns the first controller that matches both the bus number and the common type. The type
    * check is what tells "scsi0" apart from "sata0", which both have bus number 0. A null array
    * returns null.
    */
   private static VirtualController findDiskController(VirtualDevice[] virtualDevices, String controllerType, long busNumber)  {
      if (virtualDevices == null) {
         return null;
      }
      VirtualController controller = null;
      for (VirtualDevice device : virtualDevices) {
         if ((device instanceof VirtualController) && ((VirtualController) device).getBusNumber() == busNumber
                 && checkIfControllerTypesMatch(DiskControllerType.getDiskType(device), controllerType)) {
            controller = (VirtualController) device;
            break;            
         }
      }
      return controller;
   }
   
   /**
    * Checks if controller device type and the controller disk type belong to the same common controller type.
    * 
    * @param controllerType
    * @param commonType
    * @return
    */
   private static boolean checkIfControllerTypesMatch(DiskControllerType controllerType, String commonType) {
      boolean belongToCommonType = false;
      // Each VIM controller kind belongs to exactly one prefix. UNKNOWN and any other kind reach
      // the default branch and match nothing, so such controllers are never found by
      // findDiskController.
      switch(controllerType) {
      case IDE: if(COMMON_TYPE_IDE.equals(commonType)) {
                    belongToCommonType = true;
                }
                break;
      case SATAAHCI: if(COMMON_TYPE_SATA.equals(commonType)) {
                    belongToCommonType = true;
                }
                break;
      case SCSIBUSLOGIC:
      case SCSILSILOGIC:
      case SCSILSISAS:
      case SCSIPARAVIRTUAL: if(COMMON_TYPE_SCSI.equals(commonType)) {
                    belongToCommonType = true;
                }
                break;
      case NVME: if(COMMON_TYPE_NVME.equals(commonType)) {
                    belongToCommonType = true;
                }
                break;
      default:
            break;
      }
      return belongToCommonType;
   }
   
   private static String getCommonControllerType(DiskControllerType diskType) {
      String commonType;
      // This is the inverse of checkIfControllerTypesMatch. For unlisted kinds it throws an
      // InternalServerError rather than returning null, so a disk on such a controller cannot get
      // a device ID.
      switch(diskType) {
      case IDE: commonType = COMMON_TYPE_IDE; break;
      case SATAAHCI: commonType = COMMON_TYPE_SATA; break;
      case SCSIBUSLOGIC:
      case SCSILSILOGIC:
      case SCSILSISAS:
      case SCSIPARAVIRTUAL: commonType = COMMON_TYPE_SCSI; break;
      case NVME: commonType = COMMON_TYPE_NVME; break;
      default: throw VapiErrorBuilder.build(InternalServerError.class,
            MessageKeys.unknown_disk_controller_type, new Object[]{diskType});
      }
      return commonType;
   }

   /**
    * A null array gives an empty list; otherwise the disks are kept in array order.
    */
   public static List<VirtualDisk> getDiskDevices(VirtualDevice[] devices) {
      List<VirtualDisk> diskDevices = new ArrayList<VirtualDisk>();

      if(devices == null) {
         return diskDevices;
      }

      for (VirtualDevice device : devices) {
         if (device instanceof VirtualDisk) {
            VirtualDisk disk = (VirtualDisk) device;
            diskDevices.add(disk);
         }
      }
      return diskDevices;
   }

   /**
    * Walks down from the seed past keys already taken and records the result. For example, seed
    * -100 with {-100, -101} taken returns -102 and adds it to the set. The asserts only run when
    * assertions are enabled.
    */
   private static int getNewKey(int keySeed, Set<Integer> assignedKeys) {
      int newKey = keySeed;
      assert newKey < 0 : "newKey is non-negative";
      while (assignedKeys.contains(newKey)) {
         newKey--;
      }
      assert newKey < 0 : "found newKey is non-negative";
      assignedKeys.add(newKey);
      return newKey;
   }

   /**
    * The four SCSI kinds are created with sharedBus set to noSharing, while IDE, AHCI and NVMe
    * controllers get no sharing setting. UNKNOWN and any other kind throw an
    * IllegalArgumentException.
    */
   private static VirtualController createDiskController(DiskControllerType diskType, int key, int busNumber) {
      VirtualController controller = null;
      switch (diskType) {
         case IDE:
            controller = new VirtualIDEControllerImpl();
            break;
         case SATAAHCI:
            controller = new VirtualAHCIControllerImpl();
            break;
         case SCSIBUSLOGIC:
            controller = new VirtualBusLogicControllerImpl();
            ((VirtualBusLogicController) controller).setSharedBus(VirtualSCSIController.Sharing.noSharing);
            break;
         case SCSILSILOGIC:
            controller = new VirtualLsiLogicControllerImpl();
            ((VirtualLsiLogicController) controller).setSharedBus(VirtualSCSIController.Sharing.noSharing);
            break;
         case SCSILSISAS:
            controller = new VirtualLsiLogicSASControllerImpl();
            ((VirtualLsiLogicSASController) controller).setSharedBus(VirtualSCSIController.Sharing.noSharing);
            break;
         case SCSIPARAVIRTUAL:
            controller = new ParaVirtualSCSIControllerImpl();
            ((ParaVirtualSCSIController) controller).setSharedBus(VirtualSCSIController.Sharing.noSharing);
            break;
         case NVME:
            controller = new VirtualNVMEControllerImpl();
            break;
         default:
            throw new IllegalArgumentException(String.format("%1$s is not handled as a disk type.", diskType));
      }
      controller.setKey(key);
      controller.setBusNumber(busNumber);

      return controller;
   }

   /**
    * Get controller type and bus number from controller device ID
    *
    * @param deviceId
    *         controller device ID, format as {controller_type}{controller_bus_number}, eg. scsi1
    * @return A string array which contains controller type and bus number of the controller
    */
   private static String[] splitControllerDeviceId(String deviceId) {
      Matcher match = CONTROLLER_DEVICE_ID_PATTERN.matcher(deviceId);
      // groupCount reports the pattern's group count, which is 2 here, so find decides the
      // outcome. For example "scsi1" gives ["scsi", "1"], while "scsi" or "scsi1:0" throws.
      if (!(match.find() && match.groupCount() == 2)) {
         throw new IllegalArgumentException(String.format("Invalid format for disk controller device id (%s). " +
               "Disk controller device id should be in format \"<controller><busNumber>\"", deviceId));
      }

      String[] deviceIdInfo = new String[2];
      deviceIdInfo[0] = match.group(1);
      deviceIdInfo[1] = match.group(2);
      
      return deviceIdInfo;
   }
   
   /**
    * Get bus number and bus unit from disk ID
    *
    * @param deviceId
    *         disk device ID, format as {controller_type}{controller_bus_number}:{disk_unit_number}, eg. scsi1:0
    * @return A string array which contains diskType, busNumber, unitNumber of the disk
    */
   private static String[] splitDiskDeviceId(String deviceId) {
      Matcher match = DISK_DEVICE_ID_PATTERN.matcher(deviceId);
      if (!(match.find() && match.groupCount() == 4)) {
         throw new IllegalArgumentException(String.format("Invalid format for disk device id (%s). " +
               "Disk device id should be in format \"<controller><busNumber>:<unitNumber>\"", deviceId));
      }
      // Regex gives 4 groups. Group1: name of controller. Group2: controller bus number. Group3: ':', Group4: disk unit number
      String[] deviceIdInfo = new String[3];
      deviceIdInfo[0] = match.group(1); // name of controller.
      deviceIdInfo[1] = match.group(2); // controller bus number
      deviceIdInfo[2] = match.group(4); // disk unit number
      return deviceIdInfo;
   }
   
   /**
    * Despite its parameter name, this expects a controller-form ID such as "scsi1" and throws for
    * a disk-form one.
    */
   public static String getControllerDeviceControllerType(String diskDeviceId) {
      return splitControllerDeviceId(diskDeviceId)[0];
   }

   public static Integer getControllerDeviceControllerBusNumber(String diskDeviceId) {
      // The digits are converted with Integer.valueOf, so a bus number too long for an int, such
      // as "scsi99999999999", throws NumberFormatException even though the regex accepts it.
      return Integer.valueOf(splitControllerDeviceId(diskDeviceId)[1]);
   }
   
   /**
    * Each getter parses the ID again; a caller that needs type, bus and unit parses the same
    * string three times.
    */
   public static Integer getDiskDeviceControllerBusNumber(String diskDeviceId) {
      return Integer.valueOf(splitDiskDeviceId(diskDeviceId)[1]);
   }

   public static Integer getDiskDeviceUnitNumber(String diskDeviceId) {
	   return Integer.valueOf(splitDiskDeviceId(diskDeviceId)[2]);
   }
   
   public static String getDiskDeviceControllerType(String diskDeviceId) {
      return splitDiskDeviceId(diskDeviceId)[0];
   }

   /**
    * Example: SCSIPARAVIRTUAL, bus 1 and unit 3 give "scsi1:3"; an unlisted controller kind throws
    * from getCommonControllerType.
    */
   public static String getDiskDeviceId(DiskControllerType controllerType, Integer busNumber, Integer unitNumber) {
      return String.format("%s%s:%s", getCommonControllerType(controllerType), busNumber, unitNumber);
   }
   
   /**
    * 
    * Checks if the storage policy needs to be updated or not at the VM level. 1. The VM home storage profile 2. Disk
    * level profiles
    * 
    * @param storage
    *           - VM update model
    * @param fullVmInfo
    *           - existing VM model, retrieved from VC
    * @return true, if any storage profile is different or if the disk model id does not have corresponding disk
    *         attached to upstream
    */
   public static boolean isStorageProfileChanged(VmStorageModel storage, PolicyBasedVmInfo fullVmInfo) {
      // The assert only runs when assertions are enabled; without them a null storage fails later
      // with a NullPointerException.
      assert storage != null : "input parameter cannot be null while updating vm storage";

      ProfileConfigInfo profileInfo = fullVmInfo.getProfileConfigInfo();

      // Check whether VM home storage profile is changed
      String vmHomeStorageProfile = storage.getStorageProfileId();
      // A null VM home profile means no change is requested, so only a given and different profile
      // returns true.
      if ((vmHomeStorageProfile != null) && 
            !vmHomeStorageProfile.equals(VmUtils.getVmHomeStorageProfile(profileInfo))) {
         return true;
      }

      // Check whether any disk storage profiles are changed
      final Map<String, DiskModel> disksMap = storage.getDisks();
      VirtualDevice[] virtualDevices = fullVmInfo.getConfigInfo().getHardware().getDevice();
      
      // A disk entry counts as changed only when it requests a profile and either no device exists
      // at its ID, meaning a new disk, or the disk's current profile differs. Entries with a null
      // value or no profile are skipped.
      if (disksMap != null) {
         for (Map.Entry<String, DiskModel> diskEntry : disksMap.entrySet()) {
            // The lookup runs for every entry, including removal entries, so any malformed ID
            // throws an IllegalArgumentException even when no profile is involved.
            String diskKey = findVimDiskKey(virtualDevices, diskEntry.getKey());
            
            DiskModel disk = diskEntry.getValue();
            String diskStorageProfile = (disk == null) ? null : disk.getStorageProfile();
            
            if ((diskStorageProfile != null) && ((diskKey == null) ||
                  (!VmUtils.getVmDiskStorageProfile(profileInfo, Integer.parseInt(diskKey)).equals(diskStorageProfile)))) {
               return true;
            }
         }
         return false;
      } else {
         // No storage profiles were provided in our input - no storage policy checks required
         return false;
      }
   }

   /**
    * Builds a key-to-device map; when keys repeat, later devices overwrite earlier ones.
    */
   public static String getDiskDeviceId(VirtualDevice[] devices, int deviceKeyToLookup) {
      final Map<Integer, VirtualDevice> devicesMappedByKey = new HashMap<Integer, VirtualDevice>();
      for (VirtualDevice device : devices) {
         devicesMappedByKey.put(device.getKey(), device);
      }
      return getDiskDeviceId(devicesMappedByKey, deviceKeyToLookup);
   }
   
   /**
    * Throws NotFound when the key is absent. The disk's controller must also be in the map, since
    * its kind and bus number supply the prefix and the bus number of the result.
    */
   private static String getDiskDeviceId(Map<Integer, VirtualDevice> devicesMappedByKey, int deviceKeyToLookup) {
      // Create DiskId from Device : {BusType}{busNumber}:{UnitNumber}
      final VirtualDevice diskDevice = devicesMappedByKey.get(deviceKeyToLookup);
      if (diskDevice == null) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.object_not_found, 
               new Object[] { String.valueOf(deviceKeyToLookup) });
      }
      final Integer controllerKey = diskDevice.getControllerKey();
      final VirtualDevice controllerDevice = devicesMappedByKey.get(controllerKey);
      assert controllerDevice != null;

      final VirtualController controller = (VirtualController) controllerDevice;

      return getDiskDeviceId(DiskControllerType.getDiskType(controllerDevice),
            Integer.valueOf(controller.getBusNumber()), diskDevice.getUnitNumber());
   }
   
   private static Map<String, DiskModel> getDisks(ProfileConfigInfo storagePolicyInfo, List<VirtualDisk> diskDevices,
         VirtualDevice[] allDevices) {
      Map<String, DiskModel> disks = new HashMap<>();

      // Map<device key, profileId>; only the first profile of each device is used
      final Map<Integer, String> diskProfilesMap = new HashMap<Integer, String>();
      if (storagePolicyInfo != null) {
         ProfileConfigInfo.DeviceProfileInfo[] deviceProfileInfos = storagePolicyInfo.getDeviceProfile();
         if (deviceProfileInfos != null) {
            for (ProfileConfigInfo.DeviceProfileInfo profileInfo : deviceProfileInfos) {
               String[] profiles = profileInfo.getProfile();
               if (profiles != null && profiles.length > 0) {
                  // Device profile entries with a null or empty profile list are skipped, so those
                  // disks end up with no storage profile.
                  diskProfilesMap.put(profileInfo.getKey(), profiles[0]);
               }
            }
         }
      }

      for (VirtualDisk diskDevice : diskDevices) {
         DiskModel disk = new DiskModel();
         disk.setLabel(diskDevice.getDeviceInfo().getLabel());

         // The device ID is rebuilt from the controller and unit, for example "nvme0:2"; a disk on
         // a controller kind getCommonControllerType does not list makes this throw.
         disk.setDeviceId(getDiskDeviceId(allDevices, diskDevice.getKey()));
         disk.setCapacity(getCapacityInBytes(diskDevice));

         if (diskProfilesMap.containsKey(diskDevice.getKey())) {
            disk.setStorageProfile(diskProfilesMap.get(diskDevice.getKey()));
         }
         disk.setPersistenceMode(getPersistentMode(diskDevice));
         // The disk ID reflects the backing; backings that are not file-based give null.
         disk.setDiskId(getDiskId(diskDevice));

         // The returned map is keyed by the same device ID form that createDiskDeviceSpec accepts
         // as input.
         disks.put(disk.getDeviceId(), disk);
      }

      return disks;
   }

   /**
    * Gets a map of DiskModel without the StorageProfileId
    * 
    * @param disks
    *           - map of DiskModel with StorageProfileId
    * @return Map of DiskModel without StorageProfileId
    */
   public static Map<String, DiskModel> getDisksWithoutStorageProfile(Map<String, DiskModel> disks) {
      // Returns null for a null input. Otherwise it makes a new map of new DiskModel objects with
      // five fields copied, so storage profiles and any other fields are left unset, and removal
      // entries stay null.
      if (disks == null) {
         return null;
      }
      Map<String, DiskModel> diskMapWithoutProfile = new HashMap<String, DiskModel>();
      for (Map.Entry<String, DiskModel> entry : disks.entrySet()) {
         DiskModel disk = entry.getValue();
         // If the disk is being removed, it will be stored as null
         if (disk == null) {
            diskMapWithoutProfile.put(entry.getKey(), null);
         } else {
            DiskModel diskWithoutProfile = new DiskModel();
            diskWithoutProfile.setCapacity(disk.getCapacity());
            diskWithoutProfile.setDeviceId(disk.getDeviceId());
            diskWithoutProfile.setDiskId(disk.getDiskId());
            diskWithoutProfile.setLabel(disk.getLabel());
            diskWithoutProfile.setPersistenceMode(disk.getPersistenceMode());
            diskMapWithoutProfile.put(entry.getKey(), diskWithoutProfile);
         }
      }
      return diskMapWithoutProfile;
   }

   /**
    * Only flat, raw-mapping and local PMem backings give a mode; any other backing gives null. The
    * mode string is uppercased and looked up by name, for example "independent_persistent" becomes
    * INDEPENDENT_PERSISTENT.
    */
   private static DiskModel.PersistenceMode getPersistentMode(VirtualDisk diskDevice) {
      VirtualDevice.BackingInfo backing = diskDevice.getBacking();
      String diskMode = null;
      if (backing instanceof VirtualDisk.FlatVer2BackingInfo) {
         diskMode = ((VirtualDisk.FlatVer2BackingInfo) backing).getDiskMode();
      } else if (backing instanceof VirtualDisk.RawDiskMappingVer1BackingInfo) {
         diskMode = ((VirtualDisk.RawDiskMappingVer1BackingInfo) backing).getDiskMode();
      } else if (backing instanceof VirtualDisk.LocalPMemBackingInfo) {
         diskMode = ((VirtualDisk.LocalPMemBackingInfo) backing).getDiskMode();
      }
      if (diskMode != null) {
         return DiskModel.PersistenceMode.valueOf(StringUtils.upperCase(diskMode));
      } else {
         return null;
      }
   }

   private static DynamicID getDiskId(VirtualDisk diskDevice) {
      VirtualDevice.BackingInfo backing = diskDevice.getBacking();
      DynamicID diskId = new DynamicID();
      // The raw-mapping check has to come first, because a raw-mapping backing is also a
      // FileBackingInfo, as createRdmDiskBacking's call to fillFileName shows; in the other order
      // such disks would be typed DATASTORE_FILE.
      if (backing != null && backing instanceof VirtualDisk.RawDiskMappingVer1BackingInfo) {
         diskId.setType(RDM_DISK);
         diskId.setId(((VirtualDisk.RawDiskMappingVer1BackingInfo) backing).getFileName());
         return diskId;
      } else if (backing != null && backing instanceof VirtualDevice.FileBackingInfo) {
         diskId.setType(DATASTORE_FILE);
         diskId.setId(((VirtualDevice.FileBackingInfo) backing).getFileName());
         return diskId;
      }
      return null;
   }

   /**
    * IDE controllers are not handled and throw an InternalServerError; getDiskControllers calls
    * this only for SCSI, SATA and NVMe controllers.
    */
   private static String getDiskControllerDeviceId(VirtualController deviceController) {
      if (deviceController instanceof VirtualSCSIController) {
         return COMMON_TYPE_SCSI + deviceController.getBusNumber();
      } else if (deviceController instanceof VirtualSATAController) {
         return COMMON_TYPE_SATA + deviceController.getBusNumber();
      } else if (deviceController instanceof VirtualNVMEController) {
         return COMMON_TYPE_NVME + deviceController.getBusNumber();
      } else {
         throw VapiErrorBuilder.build(InternalServerError.class,
               MessageKeys.unknown_disk_controller_type, new Object[]{deviceController.getClass()});
      }
   }

   private static Map<String, DiskControllerModel> getDiskControllers(URI vmUri, VirtualDevice[] allDevices) {
      Map<String, DiskControllerModel> diskControllers = new HashMap<>();
      // IDE controllers and all devices that are not controllers are skipped, so the map holds
      // only SCSI, SATA and NVMe entries keyed by IDs such as "scsi0".
      for (VirtualDevice deviceController : allDevices) {
         if (deviceController instanceof VirtualSCSIController) {
            DiskControllerModel diskController = new DiskControllerModel();
            VirtualSCSIController scsiController = (VirtualSCSIController) deviceController;
            diskController.setDeviceId(getDiskControllerDeviceId(scsiController));
            if(deviceController.getSlotInfo() != null) {
                // Slot info is cast to PciBusSlotInfo and its int slot widened to long, giving the
                // same form createControllerAddConfigSpec reads back.
                diskController.setPciSlotNumber((long) ((VirtualDevice.PciBusSlotInfo)deviceController.getSlotInfo()).getPciSlotNumber());
            }
           
            // Set disk controller type
            if (deviceController instanceof ParaVirtualSCSIController) {
               diskController.setType(DiskControllerModel.DiskControllerType.PARA_VIRTUALIZED);
            } else if (deviceController instanceof VirtualBusLogicController) {
               diskController.setType(DiskControllerModel.DiskControllerType.BUS_LOGIC);
            } else if (deviceController instanceof VirtualLsiLogicController) {
               diskController.setType(DiskControllerModel.DiskControllerType.LSI_LOGIC_PARALLEL);
            } else if (deviceController instanceof VirtualLsiLogicSASController) {
               diskController.setType(DiskControllerModel.DiskControllerType.LSI_LOGIC_SAS);
            } else {
               // A SCSI controller of a kind not listed above fails the whole read with an
               // InternalServerError that names the VM.
               throw VapiErrorBuilder.build(InternalServerError.class,
                     MessageKeys.unknown_disk_controller_type,
                     new Object[] { IdUtils.toVapiId(vmUri),
                           scsiController.getClass() });
            }
            diskController.setLabel(deviceController.getDeviceInfo().getLabel());
            diskControllers.put(diskController.getDeviceId(), diskController);
         } else if (deviceController instanceof VirtualSATAController) {
            DiskControllerModel diskController = new DiskControllerModel();
            VirtualSATAController sataController = (VirtualSATAController) deviceController;
            diskController.setDeviceId(getDiskControllerDeviceId(sataController));
            if(deviceController.getSlotInfo() != null) {
                diskController.setPciSlotNumber((long) ((VirtualDevice.PciBusSlotInfo)deviceController.getSlotInfo()).getPciSlotNumber());
            }
            diskController.setType(DiskControllerModel.DiskControllerType.AHCI);
            diskController.setLabel(deviceController.getDeviceInfo().getLabel());
            diskControllers.put(diskController.getDeviceId(), diskController);
         } else if (deviceController instanceof VirtualNVMEController) {
           DiskControllerModel diskController = new DiskControllerModel();
           VirtualNVMEController nvmeController = (VirtualNVMEController) deviceController;
           diskController.setDeviceId(getDiskControllerDeviceId(nvmeController));
           if(deviceController.getSlotInfo() != null) {
               diskController.setPciSlotNumber((long) ((VirtualDevice.PciBusSlotInfo) deviceController
                     .getSlotInfo()).getPciSlotNumber());
           }
           diskController.setType(DiskControllerModel.DiskControllerType.NVME);
           diskController.setLabel(deviceController.getDeviceInfo().getLabel());
           diskControllers.put(diskController.getDeviceId(), diskController);
         }
      }
      return diskControllers;
   }

   public static VmStorageModel getVmStorage(URI vmId, ProfileConfigInfo storagePolicyInfo, ConfigInfo configInfo) {
      VmStorageModel storage = new VmStorageModel();
      storage.setId(IdUtils.toVapiId(vmId));

      // The disk and controller maps are both derived from this one device array.
      VirtualDevice[] allDevices = configInfo.getHardware().getDevice();

      List<VirtualDisk> virtualDisks = getDiskDevices(allDevices);
      if (storagePolicyInfo != null) {
         String[] vmStorageProfiles = storagePolicyInfo.getProfile();
         if ((vmStorageProfiles != null) && (vmStorageProfiles.length != 0)) {
            // Only the first VM-level profile is reported as the VM home storage profile.
            storage.setStorageProfileId(vmStorageProfiles[0]);
         }
      }
      storage.setDisks(getDisks(storagePolicyInfo, virtualDisks, allDevices));
      storage.setDiskControllers(getDiskControllers(vmId, allDevices));
      return storage;
   }

   /**
    * The byte field is preferred; otherwise the KB field is scaled, for example 2,097,152 KB gives
    * 2,147,483,648 bytes.
    */
   public static Long getCapacityInBytes(VirtualDisk disk) {
      Long capacity = null;
      if (disk.getCapacityInBytes() != null) {
         capacity = disk.getCapacityInBytes();
      } else {
         capacity = disk.getCapacityInKB() * 1024;
      }
      if (capacity == null) {
         logger.error("unable to get disk capacity for disk={0}", disk);
      }
      return capacity;
   }
   
   /**
    * Checks if the disk needs to be added or not by looking at whether the upstream object and the downstream exist
    * 
    * @param storage
    *           - the VM update model
    * @param fullVmInfo
    *           - the VM model retrieved from VC
    * @return true, if the disk model id does not have corresponding disk attached to upstream
    */
   public static boolean isDiskAdded(VmStorageModel storage, PolicyBasedVmInfo fullVmInfo) {
      assert storage != null : "VM storage input parameter cannot be null while updating VM storage";
      assert fullVmInfo != null : "VM info input parameter cannot be null while updating VM storage";

      final Map<String, DiskModel> disksMap = storage.getDisks();
      // Returns true at the first ID with nothing at its controller and unit, even when that
      // entry's value is null. Any device counts as present, not only disks, and a malformed ID
      // throws.
      if (disksMap != null) {
         VirtualDevice[] virtualDevices = fullVmInfo.getConfigInfo().getHardware().getDevice();
         for (Map.Entry<String, DiskModel> diskEntry : disksMap.entrySet()) {
            String diskKey = findVimDiskKey(virtualDevices, diskEntry.getKey());
            if (diskKey == null) {
               return true;
            }
         }
         return false;
      } else {
         // No disks were provided in our request - so no disks need to be added
         return false;
      }
   }

   /**
    * Validate the user input for disk device Id
    * 
    * @param deviceIds
    * @return true if provided keys are valid
    */
   public static boolean validateDiskDeviceIds(Set<String> deviceIds) {
      // An empty set is valid. A malformed ID throws an IllegalArgumentException from the parser
      // rather than returning false, and the type check is case-sensitive, so "SCSI0:0" parses but
      // returns false.
      if (deviceIds.isEmpty()) {
         return true;
      }
      for (String deviceId : deviceIds) {
         String type = getDiskDeviceControllerType(deviceId);
         if (!(COMMON_TYPE_IDE.equals(type) 
               || COMMON_TYPE_SCSI.equals(type) 
               || COMMON_TYPE_SATA.equals(type)
               || COMMON_TYPE_NVME.equals(type))) {
            return false;
         }
      }
      return true;
   }

   /**
    * Method to fill in undefined disk {@link VirtualDevice.BackingInfo BackingInfo} and NVDIMM backings within the provided {@link ConfigSpec ConfigSpec}
    * @param configSpec The config spec to fill
    * @param configInfo The machine's config info, as it is now (pre op)
    * @param diskModels The map of new unspecified disk backings requirements
    * @param diskSpecs The map of new specified disk backings requirements
    * @param pMemDiskEnabled The is pmem enabled flag
    */
   public static void fillBacking(
           ConfigSpec configSpec,
           ConfigInfo configInfo,
           Map<String, DiskModel> diskModels,
           Map<String, Structure> diskSpecs,
           boolean pMemDiskEnabled) {
       VirtualDeviceSpec[] deviceSpecs = configSpec.getDeviceChange();
       // Devices from the change list are put into the map after the current configuration, so
       // they override it. IDs are then computed against pending controllers and buses, including
       // new controllers with negative keys.
       Map<Integer, VirtualDevice> devicesMappedByKey = new HashMap<>();

       if (configInfo != null) {
           for (VirtualDevice device : configInfo.getHardware().getDevice()) {
               devicesMappedByKey.put(device.getKey(), device);
           }
       }

       for (VirtualDeviceSpec deviceSpec : deviceSpecs) {
           VirtualDevice device = deviceSpec.getDevice();
           devicesMappedByKey.put(device.getKey(), device);
       }

       // Only disks whose backing is null get one, so edits and moves that keep their old backing
       // are left alone. Every NVDIMM in the change list gets a new backing.
       for (VirtualDeviceSpec deviceSpec : deviceSpecs) {
           VirtualDevice.BackingInfo backing;

           if (deviceSpec.getDevice() instanceof VirtualDisk) {
               VirtualDisk disk = (VirtualDisk) deviceSpec.getDevice();
               VirtualDevice.BackingInfo existingBacking = disk.getBacking();

               if (existingBacking == null) {
                   // The ID comes from the disk's controller and unit, for example "scsi0:1". That
                   // controller must be among the map's devices, or getDiskDeviceId throws.
                   String deviceId = DiskUtil.getDiskDeviceId(devicesMappedByKey, disk.getKey());

                   // Without a spec map every new disk gets a default flat backing. With one, the
                   // disk's spec is looked up by the same ID. In both cases diskModels must hold
                   // that ID, because the backing builders read the model without a null check.
                   if (diskSpecs == null) {
                       backing = createDefaultDiskBacking(diskModels.get(deviceId));
                   } else {
                       backing = createDiskBacking(diskModels.get(deviceId), diskSpecs.get(deviceId), pMemDiskEnabled);
                   }
                   disk.setBacking(backing);
               }
           } else if (deviceSpec.getDevice() instanceof VirtualNVDIMM) {
               VirtualNVDIMM nvdimm = (VirtualNVDIMM) deviceSpec.getDevice();

               // Each NVDIMM gets a fresh backing with an empty file name and the default PMem
               // profile, replacing any backing it already had.
               VirtualNVDIMM.BackingInfo pMemBackingInfo = new VirtualNVDIMMImpl.BackingInfoImpl();
               pMemBackingInfo.setFileName("");
               nvdimm.setBacking(pMemBackingInfo);
               deviceSpec.setProfile(PmemUtil.createDefaultPmemProfile());
           }
       }
   }

    /**
     * The default backing is a non-thin flat disk with no PMem, built from the model's persistence
     * mode, file name and datastore.
     */
    private static VirtualDevice.BackingInfo createDefaultDiskBacking(DiskModel diskModel) {
        return createVmdkDiskBacking(diskModel, null, false);
    }

    private static VirtualDevice.BackingInfo createDiskBacking(
            DiskModel diskModel, Structure structure, boolean isPMemDiskEnabled) {
       // The generic structure is first read as a DiskSpec to get its resource type, then
       // converted again to the specific spec type. Any other resource type fails with
       // InvalidArgument.
       DiskSpec diskSpec = structure._convertTo(DiskSpec.class);
       String resourceType = diskSpec.getResourceType();
       if (DATASTORE_FILE.equals(resourceType)) {
           VmdkDiskSpec vmdkDiskSpec = structure._convertTo(VmdkDiskSpec.class);
           return createVmdkDiskBacking(diskModel, vmdkDiskSpec, isPMemDiskEnabled);
       } else if (RDM_DISK.equals(resourceType)) {
           RdmDiskSpec rdmDiskSpec = structure._convertTo(RdmDiskSpec.class);
           return createRdmDiskBacking(diskModel, rdmDiskSpec);
       } else {
           logger.error("Unknown disk specification {0}.", structure.toString());
           throw VapiErrorBuilder.build(InvalidArgument.class,
                   MessageKeys.unknown_disk_spec, new Object[]{structure});
       }
   }

    private static VirtualDevice.BackingInfo createVmdkDiskBacking(
            DiskModel diskModel, VmdkDiskSpec vmdkDiskSpec, boolean usePMemBacking) {
        // A null or unmatched persistence mode maps to persistent.
        DiskModel.PersistenceMode persistenceMode = diskModel.getPersistenceMode();
        String diskMode = getDiskMode(persistenceMode);

       VirtualDevice.FileBackingInfo backing;
        if (vmdkDiskSpec == null) {
            backing = createDefaultBacking(diskMode);
        } else {
            // PMem backing is used only when the flag is set and the model's profile is a PMem
            // profile. It is always persistent, whatever the requested mode, and the VMDK format
            // options are not applied to it.
            if (usePMemBacking && PmemUtil.isPmemProfile(diskModel.getStorageProfile())) {
                VirtualDisk.LocalPMemBackingInfo pMemBackingInfo = new VirtualDiskImpl.LocalPMemBackingInfoImpl();
                pMemBackingInfo.setDiskMode(VirtualDiskOption.DiskMode.persistent.name());
                DeltaDiskSpec deltaDiskSpec = vmdkDiskSpec.getDeltaDiskSpec();
                if (deltaDiskSpec != null) {
                    VirtualDisk.LocalPMemBackingInfo parent = new VirtualDiskImpl.LocalPMemBackingInfoImpl();
                    parent.setFileName(deltaDiskSpec.getParentFileId().getId());
                    parent.setDiskMode(VirtualDiskOption.DiskMode.persistent.name());
                    pMemBackingInfo.setParent(parent);
                }
                backing = pMemBackingInfo;
            } else {
                VmdkDiskSpec.DiskFormat format = vmdkDiskSpec.getFormat();
                DeltaDiskSpec deltaDiskSpec = vmdkDiskSpec.getDeltaDiskSpec();
                // SE_SPARSE gets a sparse backing. FLAT, _UNKNOWN and any other value fall through
                // to a flat backing, with a warning logged for the other values.
                switch (format.getEnumValue()) {
                    case SE_SPARSE:
                        VirtualDisk.SeSparseBackingInfo seSparseBackingInfo =
                                new VirtualDiskImpl.SeSparseBackingInfoImpl();
                        seSparseBackingInfo.setWriteThrough(vmdkDiskSpec.getWriteThrough());
                        seSparseBackingInfo.setDiskMode(diskMode);
                        // The grain size is set only when given and is narrowed to an int.
                        Long grainSize = vmdkDiskSpec.getGrainSize();
                        if (grainSize != null) {
                            seSparseBackingInfo.setGrainSize(grainSize.intValue());
                        }
                        if (deltaDiskSpec != null) {
                            VirtualDisk.SeSparseBackingInfo parent = new VirtualDiskImpl.SeSparseBackingInfoImpl();
                            parent.setFileName(deltaDiskSpec.getParentFileId().getId());
                            parent.setDiskMode(diskMode);
                            seSparseBackingInfo.setParent(parent);
                            // For both sparse and flat disks, a delta spec adds a parent backing
                            // named by the parent file ID with the same disk mode; an unmatched
                            // delta format gives a null format.
                            seSparseBackingInfo.setDeltaDiskFormat(getDeltaDiskFormat(deltaDiskSpec.getFormat()));
                        }
                        backing = seSparseBackingInfo;
                        break;

                    case FLAT:
                    case _UNKNOWN:
                    default:
                        if (format.getEnumValue() != VmdkDiskSpec.DiskFormat.Values.FLAT
                                && format.getEnumValue() != VmdkDiskSpec.DiskFormat.Values._UNKNOWN) {
                            logger.warn("Unexpected disk backing type {0}, will default to flat", format);
                        }
                        VirtualDisk.FlatVer2BackingInfo flatBackingInfo = new VirtualDiskImpl.FlatVer2BackingInfoImpl();
                        flatBackingInfo.setEagerlyScrub(vmdkDiskSpec.getEagerlyScrub());
                        flatBackingInfo.setSplit(vmdkDiskSpec.getSplit());
                        flatBackingInfo.setThinProvisioned(vmdkDiskSpec.getThinProvisioned());
                        flatBackingInfo.setWriteThrough(vmdkDiskSpec.getWriteThrough());
                        flatBackingInfo.setDiskMode(diskMode);
                        if (deltaDiskSpec != null) {
                            VirtualDisk.FlatVer2BackingInfo parent = new VirtualDiskImpl.FlatVer2BackingInfoImpl();
                            parent.setFileName(deltaDiskSpec.getParentFileId().getId());
                            parent.setDiskMode(diskMode);
                            flatBackingInfo.setParent(parent);
                            flatBackingInfo.setDeltaDiskFormat(getDeltaDiskFormat(deltaDiskSpec.getFormat()));
                        }
                        backing = flatBackingInfo;
                        break;
                }
            }
        }

        // All three backing kinds, including the PMem and default ones, get the model's file name
        // and datastore, which overwrites the empty name the default backing set.
        fillFileName(diskModel, backing);
        fillDatastore(diskModel, backing);

       return backing;
   }

    /**
     * Returns a thick, flat backing with the given mode and an empty file name.
     */
    private static VirtualDevice.FileBackingInfo createDefaultBacking(String diskMode) {
        VirtualDisk.FlatVer2BackingInfo backingInfo = new VirtualDiskImpl.FlatVer2BackingInfoImpl();
        backingInfo.setDiskMode(diskMode);
        backingInfo.setThinProvisioned(false);
        backingInfo.setFileName("");
        return backingInfo;
    }

    private static void fillFileName(DiskModel diskModel, VirtualDevice.FileBackingInfo backingInfo) {
        DynamicID diskId = diskModel.getDiskId();
        if (diskId == null) {
            // use default name
            backingInfo.setFileName("");
        } else {
            // The DynamicID's id is used as the file name exactly as given.
            backingInfo.setFileName(diskId.getId());
        }
    }

    private static void fillDatastore(DiskModel diskModel, VirtualDevice.FileBackingInfo backingInfo) {
        String datastoreId = diskModel.getDatastoreId();
        // The datastore is set only when the ID resolves to a datastore selection; any other kind
        // of selection leaves the backing's datastore unset.
        if (datastoreId != null && backingInfo != null) {
            DatastoreSelection diskDatastoreSelection = DatastoreSelection.byVapiId(datastoreId);
            if (diskDatastoreSelection.isDatastore()) {
                backingInfo.setDatastore(diskDatastoreSelection.getDatastoreMoRef());
            }
        }
    }

   /**
    * Maps each persistence mode to the VIM disk mode name of the same meaning, for example
    * INDEPENDENT_PERSISTENT becomes "independent_persistent".
    */
   private static String getDiskMode(PersistenceMode persistenceMode) {
      if (PersistenceMode.PERSISTENT.equals(persistenceMode)) {
         return VirtualDiskOption.DiskMode.persistent.name();
      } else if (PersistenceMode.NONPERSISTENT.equals(persistenceMode)) {
         return VirtualDiskOption.DiskMode.nonpersistent.name();
      } else if (PersistenceMode.INDEPENDENT_PERSISTENT.equals(persistenceMode)) {
         return VirtualDiskOption.DiskMode.independent_persistent.name();
      } else if (PersistenceMode.INDEPENDENT_NONPERSISTENT.equals(persistenceMode)) {
         return VirtualDiskOption.DiskMode.independent_nonpersistent.name();
      } else if (PersistenceMode.UNDOABLE.equals(persistenceMode)) {
         return VirtualDiskOption.DiskMode.undoable.name();
      } else if (PersistenceMode.APPEND.equals(persistenceMode)) {
         return VirtualDiskOption.DiskMode.append.name();
      } else {
         // Set persistent mode to default one if it is null.
         return VirtualDiskOption.DiskMode.persistent.name();
      }
   }

   /**
    * Returns null for a null or unlisted format, which leaves the backing's delta format unset.
    */
   private static String getDeltaDiskFormat(DeltaDiskSpec.Format format) {
      if (DeltaDiskSpec.Format.NATIVE.equals(format)) {
         return VirtualDisk.DeltaDiskFormat.nativeFormat.name();
      } else if (DeltaDiskSpec.Format.REDOLOG.equals(format)) {
         return VirtualDisk.DeltaDiskFormat.redoLogFormat.name();
      } else if (DeltaDiskSpec.Format.SE_SPARSE.equals(format)) {
         return VirtualDisk.DeltaDiskFormat.seSparseFormat.name();
      } else {
         return null;
      }
   }

   /**
    * A raw-mapping backing takes its file name from the model, and its device name and LUN UUID
    * from the spec. No disk mode or datastore is set here, so the model's persistence mode does
    * not reach raw-mapping disks.
    */
   private static VirtualDevice.BackingInfo createRdmDiskBacking(DiskModel diskModel, RdmDiskSpec rdmDiskSpec) {
      VirtualDiskImpl.RawDiskMappingVer1BackingInfoImpl backingInfo = new VirtualDiskImpl.RawDiskMappingVer1BackingInfoImpl();
      fillFileName(diskModel, backingInfo);
      // Only PHYSICAL selects physical mode; any other value, including null, gives virtual mode.
      if (RdmDiskSpec.VirtualDiskCompatibilityMode.PHYSICAL.equals(rdmDiskSpec.getCompatibilityMode())) {
         backingInfo.setCompatibilityMode(VirtualDiskOption.CompatibilityMode.physicalMode.name());
      } else {
         // VirtualDiskCompatibilityMode.VIRTUAL
         backingInfo.setCompatibilityMode(VirtualDiskOption.CompatibilityMode.virtualMode.name());
      }
      backingInfo.setDeviceName(rdmDiskSpec.getDeviceName());
      backingInfo.setLunUuid(rdmDiskSpec.getLunUuid());
      return backingInfo;
   }

   /**
    * Holds one disk's parsed bus type, bus number and unit number, plus the size, profile and
    * existing VIM key, between classification and spec building.
    */
   private static class DiskSettings {
	   /**
	    * Holds the VIM device key as a decimal string. It is "" for a new disk, and stays null
	    * after the ID-only constructor until the caller sets it.
	    */
	   private String diskId;
      private Long sizeInBytes;
      private long unitNumber;
      private long busNumber;
      private String busType;
      private boolean isThinProvisioned;
      private String storageProfileId;

      /**
       * The blank diskId marks a disk with no existing device, which findHardDisk treats as new.
       */
      public DiskSettings(DiskModel disk) {
         setBusType(DiskUtil.getDiskDeviceControllerType(disk.getDeviceId()));
         setBusNumber(getDiskDeviceControllerBusNumber(disk.getDeviceId()));
         setUnitNumber(getDiskDeviceUnitNumber(disk.getDeviceId()));
         setSizeInBytes(disk.getCapacity());
         setDiskId("");
         setStorageProfileId(disk.getStorageProfile());
      }


      /**
       * Only the bus fields are filled; size, profile and diskId stay null until set.
       */
      public DiskSettings(String deviceId) {
         setBusType(DiskUtil.getDiskDeviceControllerType(deviceId));
         setBusNumber(DiskUtil.getDiskDeviceControllerBusNumber(deviceId));
         setUnitNumber(DiskUtil.getDiskDeviceUnitNumber(deviceId));
      }

      public String getDiskId() {
         return diskId;
      }

      public void setDiskId(String diskId) {
         this.diskId = diskId;
      }


      public Long getSizeInBytes() {
         return sizeInBytes;
      }

      public void setSizeInBytes(Long sizeInBytes) {
         this.sizeInBytes = sizeInBytes;
      }

      public long getUnitNumber() {
         return unitNumber;
      }

      public void setUnitNumber(long unitNumber) {
         this.unitNumber = unitNumber;
      }

      public long getBusNumber() {
         return busNumber;
      }

      public void setBusNumber(long busNumber) {
         this.busNumber = busNumber;
      }

      public String getBusType() {
         return busType;
      }

      public void setBusType(String busType) {
         this.busType = busType;
      }

      public String getStorageProfileId() {
         return storageProfileId;
      }

      public void setStorageProfileId(String storageProfileId) {
         this.storageProfileId = storageProfileId;
      }

      @Override
      public String toString() {
         return String.format("DiskSettings [disId=%s, sizeInBytes=%s, unitNumber=%s, busNumber=%s, busType=%s, storageProfile=%s]",
               getDiskId(),
               getSizeInBytes(),
               getUnitNumber(),
               getBusNumber(),
               getBusType(),
               getStorageProfileId());
      }
   }

   /**
    * Builds add specs for disks, resolving each disk's controller by bus type and number. It
    * appends the new disk keys to those controller objects, which belong to the caller's device
    * array, so the caller's devices are mutated.
    */
   private static class VirtualDiskConfigCreator {
      private final VirtualDevice[] virtualDevices;
      private List<DiskSettings> hardDisks = null;
      /**
       * Caches controllers already found, keyed by common type.
       */
      private Map<String, List<VirtualController>> controllerMap = null;
      private Set<Integer> assignedKeys = null;
      private final int keySeed;
      private final Map<Integer, Integer> controllerKeyDeviceCountMap;

      public VirtualDiskConfigCreator(VirtualDevice[] virtualDevices, int keySeed, List<DiskSettings> hardDisks,
            Map<Integer, Integer> controllerKeyDeviceCountMap) {

         assert keySeed < 0 : "keySeed is non-negative";

         this.virtualDevices = virtualDevices;
         this.hardDisks = hardDisks;
         this.keySeed = keySeed;
         this.controllerMap = new Hashtable<String, List<VirtualController>>();
         this.assignedKeys = new HashSet<Integer>();
         this.controllerKeyDeviceCountMap = controllerKeyDeviceCountMap;
      }

      /**
       * A null list gives an immutable empty list. A disk whose controller cannot be found stops
       * the whole batch with InvalidArgument.
       */
      public List<VirtualDeviceSpec> create() {
         if (hardDisks == null) {
            return Collections.<VirtualDeviceSpec>emptyList();
         }

         List<VirtualDeviceSpec> diskConfigSpecs = new LinkedList<VirtualDeviceSpec>();

         for (DiskSettings hdd : hardDisks) {
            VirtualController controller = getController(hdd.getBusType(), hdd.getBusNumber());

            // if the controller cannot be found, then we cannot add disks to it.
            if (controller == null) {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.disk_controller_not_found,
                     new Object[]{hdd.getBusType(), hdd.getBusNumber()});
            }

            int controllerKey = controller.getKey();
            // A disk carrying an existing key is re-added with that key and its old backing; a
            // disk with a blank diskId is built from scratch.
            VirtualDevice existingHdd = findHardDisk(virtualDevices, hdd);
            VirtualDeviceSpec hardDiskSpec;
            if(existingHdd == null) {
               // A new disk gets a fresh negative key, the requested unit number,
               // FileOperation.create and the profile if one was named.
               hardDiskSpec = createHardDiskSpec(controllerKey, hdd.getSizeInBytes(), (int) hdd.getUnitNumber(), hdd.getStorageProfileId());
            } else {
               // The existing disk is put under an add spec with FileOperation.create, pointing at
               // the resolved controller and keeping its key.
               hardDiskSpec = createHardDiskSpec(controllerKey, existingHdd, hdd);
            }

            diskConfigSpecs.add(hardDiskSpec);

            // Adding the new key to the controller's own device list lets
            // findVirtualDiskByUnitNumber see it later; ArrayUtils.add turns a null list into a
            // one-element array.
            int[] device = ArrayUtils.add(controller.getDevice(), hardDiskSpec.getDevice().getKey());
            controller.setDevice(device);

            // increment count
            incrementControllerDeviceCount(controllerKeyDeviceCountMap, controllerKey);
         }
         return diskConfigSpecs;
      }
      
      /**
       * A null setting or blank diskId gives null, which marks the disk as new.
       */
      private VirtualDevice findHardDisk(VirtualDevice[] virtualDevices, DiskSettings disk) {
         if(disk == null || StringUtils.isBlank(disk.getDiskId())) {
            return null;
         }
         return findDevice(virtualDevices, Integer.parseInt(disk.getDiskId()));
      }

      private VirtualDeviceSpec createHardDiskSpec(int controllerKey, Long sizeInBytes, int deviceNumber, String storageProfileId) {
         VirtualDisk hdd = createVirtualDisk(controllerKey, sizeInBytes, deviceNumber);
         final VirtualDeviceSpec deviceSpec = createDeviceConfigSpec(hdd);
         deviceSpec.setFileOperation(VirtualDeviceSpec.FileOperation.create);

         if(storageProfileId != null) {
            deviceSpec.setProfile(new ProfileSpec[] {VmUtils.newDefinedProfileSpec(storageProfileId)});
         }
         return deviceSpec;
      }

      private VirtualDeviceSpec createHardDiskSpec(int controllerKey, VirtualDevice hddDevice, DiskSettings diskSetting) {
         assert(hddDevice instanceof VirtualDisk);
         Long diskCapacityBytes = diskSetting.getSizeInBytes();
			// Same integer-division KB figure as createDiskEditConfigSpec, with 0 KB when no byte
			// count is given.
			long diskCapacityKB = diskCapacityBytes == null ? 0 : diskCapacityBytes / 1024;
			VirtualDisk hardDisk = (VirtualDisk)hddDevice;
			VirtualDisk newHdd = new VirtualDiskImpl(hardDisk.getKey(),
	            hardDisk.getDeviceInfo(),
	            hardDisk.getBacking(), hardDisk.getConnectable(),
	            hardDisk.getSlotInfo(), controllerKey,
	            (int) diskSetting.getUnitNumber(), diskCapacityKB, diskCapacityBytes, hardDisk.getShares(),
	            hardDisk.getStorageIOAllocation(), hardDisk.getDiskObjectId(), hardDisk.getVFlashCacheConfigInfo(),
	            null, null, null,
	            false);

	      final VirtualDeviceSpec deviceSpec = createDeviceConfigSpec(newHdd);
	      deviceSpec.setFileOperation(VirtualDeviceSpec.FileOperation.create);

	      if(diskSetting.getStorageProfileId() != null) {
	         ProfileSpec profile = VmUtils.newDefinedProfileSpec(diskSetting.getStorageProfileId());
	         deviceSpec.setProfile(new ProfileSpec[] { profile });
	      }
	      
	      return deviceSpec;
      }

      /**
       * Each creator keeps its own set of assigned keys. For example 10,737,418,240 bytes sets
       * 10,485,760 KB, while a null size leaves both capacity fields unset.
       */
      private VirtualDisk createVirtualDisk(int controllerKey, Long sizeInBytes, int deviceNumber) {
         VirtualDisk hdd = new VirtualDiskImpl();
         hdd.setKey(getNewKey(keySeed, assignedKeys));
         hdd.setControllerKey(controllerKey);
         hdd.setUnitNumber(deviceNumber);
         if(sizeInBytes != null) {
            hdd.setCapacityInKB(sizeInBytes / 1024);
            hdd.setCapacityInBytes(sizeInBytes);
         }
         return hdd;
      }

      /**
       * Creates the per-type list on first use.
       */
      private List<VirtualController> getVirtualControllerList(String diskType) {
         if (!controllerMap.containsKey(diskType)) {
            controllerMap.put(diskType, new LinkedList<VirtualController>());
         }
         return controllerMap.get(diskType);
      }

      /**
       * Checks the cache first, then scans the device array and caches any hit; misses are not
       * cached, so a missing controller is searched for again on each call.
       */
      private VirtualController getController(String diskType, long busNumber) {
         VirtualController controller = null;
         List<VirtualController> controllers = getVirtualControllerList(diskType);
         for (VirtualController c : controllers) {
            if (c.getBusNumber() == busNumber) {
               controller = c;
               break;
            }
         }
         if(controller == null) {
            controller = findDiskController(virtualDevices, diskType, busNumber);
            if (controller != null) {
               controllers.add(controller);
            }
         }
         return controller;
      }
   }
}
