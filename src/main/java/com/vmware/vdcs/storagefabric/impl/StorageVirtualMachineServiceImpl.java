/*
 * Storage fabric service whose results are computed on the calling thread and returned as
 * already-completed Guava futures. getProfileConfigInfo reads the VM's hardware and lists each
 * virtual disk under its device key with an empty profile array, and gives the VM home none.
 * populateVimConfigSpec applies the relocate spec of every placement action to the config spec,
 * setting the VM home datastore and matching disk backings. If no VM path is set by the end, it
 * reports the placement failure as a failed future rather than throwing it.
 */
package com.vmware.vdcs.storagefabric.impl;

import com.google.common.util.concurrent.Futures;
import com.vmware.vdcs.placement.api.FabricData;
import com.vmware.vdcs.storagefabric.api.ProfileConfigInfo;
import com.vmware.vdcs.storagefabric.api.StorageFabricPlacementException;
import com.vmware.vdcs.storagefabric.api.StorageVirtualMachineService;
import com.vmware.vdcs.storagefabric.util.SFVimSpecUtil;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vdcs.vapp.MessageKeys;
import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vim.cluster.PlacementAction;
import com.vmware.vim.binding.vim.cluster.PlacementResult;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vdcs.vm.VmUtils;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * The storage fabric for VMs of this vCenter. vCenter does not report storage
 * policy associations here, so a VM's disks are listed without profiles.
 */
@Component("storageVirtualMachineService")
public class StorageVirtualMachineServiceImpl implements StorageVirtualMachineService {
   private static final Logger logger =
         LoggerHelper.getLogger(StorageVirtualMachineServiceImpl.class);

   /**
    * One shared zero-length array serves for every empty profile list; being empty, it has nothing
    * that can be changed.
    */
   private static final String[] NO_PROFILES = new String[0];

   @Override
   public Future<ProfileConfigInfo> getProfileConfigInfo(URI vmUri) {
      ConfigInfo configInfo = VmUtils.getVirtualMachine(vmUri).getConfig();
      List<ProfileConfigInfo.DeviceProfileInfo> deviceProfiles = new ArrayList<>();
      // Only VirtualDisk devices get an entry, and other devices are left out.
      for (VirtualDevice device : configInfo.getHardware().getDevice()) {
         if (device instanceof VirtualDisk) {
            deviceProfiles.add(new ProfileConfigInfo.DeviceProfileInfo(device.getKey(), NO_PROFILES));
         }
      }
      ProfileConfigInfo result = new ProfileConfigInfo(NO_PROFILES,
            deviceProfiles.toArray(new ProfileConfigInfo.DeviceProfileInfo[0]));
      logger.trace("Profile config info of VM {0}: {1}", vmUri, result);
      return Futures.immediateFuture(result);
   }

   @Override
   public Future<ConfigSpec> populateVimConfigSpec(ConfigSpec configSpec, URI hubUri,
         PlacementResult placementResult, FabricData storageFabricData) {
      // With no result or no recommendations, nothing is applied, and the check below fails unless
      // the spec already has a VM path.
      if (placementResult != null && placementResult.getRecommendations() != null) {
         for (Recommendation recommendation : placementResult.getRecommendations()) {
            // All actions of all recommendations are applied in order. Because the VM home is set
            // only while it is still empty, the first relocate spec that has a datastore decides
            // it, while a later locator for the same disk can overwrite an earlier disk backing.
            for (Action action : recommendation.getAction()) {
               if (action instanceof PlacementAction
                     && ((PlacementAction) action).getRelocateSpec() != null) {
                  applyRelocateSpec(configSpec, ((PlacementAction) action).getRelocateSpec());
               }
            }
         }
      }

      // For example, if no relocate spec carried a datastore and the caller gave no files, the
      // future fails with one message naming the VM and no cause.
      if (configSpec.getFiles() == null
            || StringUtils.isEmpty(configSpec.getFiles().getVmPathName())) {
         logger.error("No datastore was placed for VM {0} in {1}", configSpec.getName(), hubUri);
         return Futures.immediateFailedFuture(new StorageFabricPlacementException(
               Collections.singletonList(MessageKeys.unable_to_find_datastore_for_vm
                     .getLocalizable(configSpec.getName())), null));
      }
      return Futures.immediateFuture(configSpec);
   }

   private void applyRelocateSpec(ConfigSpec configSpec, RelocateSpec relocateSpec) {
      ManagedObjectReference vmDatastore = relocateSpec.getDatastore();
      // A spec that already has a VM path keeps it.
      if (vmDatastore != null && (configSpec.getFiles() == null
            || StringUtils.isEmpty(configSpec.getFiles().getVmPathName()))) {
         SFVimSpecUtil.fillConfigSpec(configSpec, vmDatastore, VdcsUtil.getDatastoreName(vmDatastore));
      }
      // Disk placement needs both the locators and the device changes, so it stops when either is
      // missing.
      if (relocateSpec.getDisk() == null || configSpec.getDeviceChange() == null) {
         return;
      }
      for (RelocateSpec.DiskLocator locator : relocateSpec.getDisk()) {
         for (VirtualDeviceSpec deviceSpec : configSpec.getDeviceChange()) {
            // A locator matches the disk whose device key equals its disk id, and disks without a
            // locator keep their backing.
            if (deviceSpec.getDevice() instanceof VirtualDisk
                  && deviceSpec.getDevice().getKey() == locator.getDiskId()) {
               SFVimSpecUtil.fillVirtualDiskBacking(false, deviceSpec, locator.getDatastore(),
                     VdcsUtil.getDatastoreName(locator.getDatastore()));
            }
         }
      }
   }
}
