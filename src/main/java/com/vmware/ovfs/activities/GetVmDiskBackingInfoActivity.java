package com.vmware.ovfs.activities;

import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualNVDIMM;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Retrieve configured disks and backings of a VM.
 */
@TransientActivity
public class GetVmDiskBackingInfoActivity
      extends SimpleActivity<Map<String/* disk device key in the OVF */, VirtualDevice.FileBackingInfo/* disk backing info */>> {

   private final static Logger logger = LoggerHelper.getLogger(GetVmDiskBackingInfoActivity.class);
   /**
    * Shared instance through which the next phase is named, as in returning
    * PHASES.phaseGetVmConfigInfoResult() from phaseBegin.
    */
   private static final GetVmDiskBackingInfoActivity PHASES = Phases.of(GetVmDiskBackingInfoActivity.class);

   /**
    * The future is registered in phaseBegin and read in phaseGetVmConfigInfoResult under this
    * name.
    */
   private static final String GET_VM_CONFIG_INFO_FUTURE = "getVmConfigInfo";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   private ManagedObjectReference vmRef;
   private String                 parentPath;

   /**
    * Constructor. The VM config info is retrieved in a separate phase so that the controller and
    * the specific virtual disks can be determined.
    *
    * @param parentPath
    *           prefix put in front of each constructed disk device key
    * @param vmRef
    *           Moref of the source VM.
    */
   public GetVmDiskBackingInfoActivity(
         String parentPath,
         ManagedObjectReference vmRef) {
      super(ActivityUtils.newHandle(), ActivityUtils.newHandle());
      this.vmRef = vmRef;
      this.parentPath = parentPath;
   }

   /**
    * Default constructor.
    */
   public GetVmDiskBackingInfoActivity() {
      super();
   }

   @Override
   public Phase phaseBegin() {
      // The handle is closed once getConfig has been issued; the config info is read in the next
      // phase from the registered future.
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         VirtualMachine vm = vcHandle.getManagedObject(VirtualMachine.class, vmRef);
         BlockingFuture<ConfigInfo> vmConfigInfoFuture = new BlockingFuture<>();

         vm.getConfig(vmConfigInfoFuture);
         registerFuture(GET_VM_CONFIG_INFO_FUTURE, vmConfigInfoFuture);
      }
      return PHASES.phaseGetVmConfigInfoResult();
   }

   /**
    * Collect the VM config info and build the disk backing map from it.
    *
    * @return the next phase to run
    */
   public Phase phaseGetVmConfigInfoResult() {
      logger.debug("Get config info for VM {0}...", vmRef.getValue());
      ConfigInfo vmConfigInfo;
      try {
         vmConfigInfo = (ConfigInfo) getFutureResult(GET_VM_CONFIG_INFO_FUTURE);
         logger.debug("Got config info result for VM {0}.", vmRef.getValue());
      } catch (ExecutionException e) {
         logger.error(e, "Failed to get VM config info: {0}", vmRef);
         // A failed config fetch ends the activity with an error instead of returning a partial
         // map.
         com.vmware.vapi.std.errors.Error error = OvfUnexpectedErrorFactory.asVapiError(e);
         return finish(error);
      }

      return getDiskDeviceKeyMap(vmConfigInfo);
   }

   /**
    * Get a list of VM disks from the config info and build a map of device-key-based file backing
    * info. Phase will finish with this map attached as the result.
    *
    * @param vmConfigInfo
    *           VM config info from which to extract disk data.
    * @return the finishing phase with the disk backing map as result.
    */
   private Phase getDiskDeviceKeyMap(ConfigInfo vmConfigInfo) {
      VirtualHardware vmHardware = vmConfigInfo.getHardware();
      logger.debug("VM virtual hardware: {0}", vmHardware);
      /**
       * Maintain a map of virtual devices by key so that when we need the controller that a
       * disk is attached to it can be found directly.
       */
      Map<Integer, VirtualDevice> vdMap = new HashMap<>();
      /**
       * Index of the disk file backings by their constructed device key.
       */
      Map<String, FileBackingInfo> diskDeviceKeyMap = new HashMap<>();

      // Devices are indexed as they are visited. A disk's controller is found only if it appears
      // earlier in the device array than the disk.
      for (VirtualDevice vd : vmHardware.getDevice()) {
         vdMap.put(vd.getKey(), vd);

         if (!(vd instanceof VirtualDisk) && !(vd instanceof VirtualNVDIMM)) {
            continue;
         }
         // This throws ClassCastException if the device under the controller key is not a
         // VirtualController.
         VirtualController parentDevice = (VirtualController) vdMap.get(vd.getControllerKey());
         // This is checked only when assertions are enabled. Otherwise a missing controller
         // surfaces as a NullPointerException below, once the backing is file based.
         assert (parentDevice != null);
         VirtualDevice.BackingInfo backingInfo = vd.getBacking();

         // Disks without a file backing are left out of the map.
         if (backingInfo instanceof VirtualDevice.FileBackingInfo) {
            String controllerInterfaceName = parentDevice.getClass().getInterfaces()[0].getSimpleName();
            // For example, parentPath "p/", interface name "Ctl", bus 0 and unit 2 give
            // "p/Ctl0:2". A null unit number is formatted as "null".
            String deviceKey = String.format("%s%s%d:%d",
                  parentPath,
                  /* the controller type name is taken from the first interface implemented by
                   * the binding's implementation class */
                  controllerInterfaceName,
                  parentDevice.getBusNumber(),
                  vd.getUnitNumber());
            logger.info("Constructed target disk import key: {0}", deviceKey);
            FileBackingInfo fileBackingInfo = (FileBackingInfo) backingInfo;
            // Two disks that build the same key keep only the later backing.
            diskDeviceKeyMap.put(deviceKey, fileBackingInfo);
         }
      }

      return finish(diskDeviceKeyMap);
   }
}
