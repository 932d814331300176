/*
 * Collects file backing info for the disks of one VM, or of every VM nested under a vApp, merged
 * into one map. phaseBegin walks the vApp tree to build pathMap, which maps slash-separated paths
 * to VM references. It then submits one GetVmDiskBackingInfoActivity per VM to the executor and
 * registers each future under a key built from that VM's path. phaseGetDiskBackingInfoResult reads
 * the futures back with the same keys and merges their maps, and it turns an execution failure
 * into an error result.
 */
package com.vmware.ovfs.activities;

import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.vApp.EntityConfigInfo;
import com.vmware.vim.binding.vim.vApp.VAppConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Get disk backing info for a VirtualApp / VM
 */
@TransientActivity
public class GetDiskBackingInfoActivity
                                       extends
                                       SimpleActivity<Map<String, FileBackingInfo>> {
   private static final Logger                  logger                          =
                                                                                             LoggerHelper.getLogger(GetDiskBackingInfoActivity.class);
   private static final GetDiskBackingInfoActivity PHASES        = Phases.of(GetDiskBackingInfoActivity.class);
   /**
    * Opens, joins and closes every path, so each path both starts and ends with it.
    */
   private static final String DEVICE_KEY_PATH_SEPARATOR       = "/";
   /**
    * Prefix of each future key; the VM's path is appended, which keeps keys distinct per VM.
    */
   private static final String GET_VM_DISK_BACKING_INFO_FUTURE = "getVmDiskBackingInfo";

   @Autowired
   private VcVimHandleFactory   vcVimHandleFactory;
   @Autowired
   private SimpleActivityExecutor executor;

   private ManagedObjectReference               entityRef;
   /**
    * Set in phaseBegin and iterated again in the result phase, so it links the two phases.
    */
   private Map<String, ManagedObjectReference>  pathMap;

   public GetDiskBackingInfoActivity(
         ManagedObjectReference entityRef) {
      super(ActivityUtils.newHandle(), ActivityUtils.newHandle());

      this.entityRef = entityRef;
   }

   public GetDiskBackingInfoActivity() {}

   @Override
   @SneakyThrows
   public Phase phaseBegin() {
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         pathMap = new HashMap<String, ManagedObjectReference>();
         String rootPath = DEVICE_KEY_PATH_SEPARATOR;
         getDeviceKeyPath(vcHandle, entityRef, rootPath, pathMap);
         // A vApp with no VMs anywhere below it yields an empty map, and the activity finishes
         // without a result value.
         if (pathMap.isEmpty()) {
            return finish();
         }
         for (Entry<String, ManagedObjectReference> entry : pathMap.entrySet()) {
            String parentPath = entry.getKey();
            ManagedObjectReference vmRef = entry.getValue();
            // Each VM gets its own child activity, which is given that VM's path as its parent
            // path.
            GetVmDiskBackingInfoActivity activity =
                                                            new GetVmDiskBackingInfoActivity(parentPath,
                                                                                             vmRef);
            Future<Map<String, FileBackingInfo>> future =
                                                        executor.submit(activity);
            // This key must match the one read in phaseGetDiskBackingInfoResult.
            registerFuture(GET_VM_DISK_BACKING_INFO_FUTURE + parentPath,
                           future);
            logger.debug("Requested getting disk backing info for VM {0}",
                         vmRef.getValue());
         }
      }

      return PHASES.phaseGetDiskBackingInfoResult();
   }

   /**
    * Builds a path by appending each entity's value and a separator. For example, root "/" with
    * vApp "vapp-1" holding VM "vm-2" gives "/vapp-1/vm-2/", and a lone VM "vm-1" gives "/vm-1/".
    * vApps are entered through their entity config keys, so each nested vApp adds one level, and
    * only non-vApp entities are stored.
    */
   private void getDeviceKeyPath(VcVimHandle vcHandle,
                                 ManagedObjectReference entityRef,
                                 String parentPath,
                                 Map<String, ManagedObjectReference> deviceKeyPathMap) {
      String deviceKeyPath =
                           parentPath + entityRef.getValue()
                                 + DEVICE_KEY_PATH_SEPARATOR;
      // The type is compared as a string, and any other type is treated as a leaf VM.
      if ("VirtualApp".equals(entityRef.getType())) {
         VirtualApp vApp =
                         vcHandle.getManagedObject(VirtualApp.class,
                                                   entityRef);
         VAppConfigInfo vappConfigInfo = vApp.getVAppConfig();
         EntityConfigInfo[] entityConfigInfos =
                                              vappConfigInfo.getEntityConfig();
         // A vApp without entity config adds nothing to the map.
         if (entityConfigInfos == null) {
            return;
         }
         for (EntityConfigInfo entityConfigInfo : entityConfigInfos) {
            ManagedObjectReference childEntityRef =
                                                  entityConfigInfo.getKey();
            getDeviceKeyPath(vcHandle,
                             childEntityRef,
                             deviceKeyPath,
                             deviceKeyPathMap);
         }
         return;
      }
      deviceKeyPathMap.put(deviceKeyPath, entityRef);
   }

   public Phase phaseGetDiskBackingInfoResult() {
      try {
         Iterator<Entry<String, ManagedObjectReference>> iterator =
                                                                  pathMap.entrySet()
                                                                         .iterator();
         // Maps from all VMs are merged here; if two share a key, the one read later replaces the
         // earlier one.
         Map<String, FileBackingInfo> allDiskDeviceKeyMap = new HashMap<>();
         while (iterator.hasNext()) {
            Map.Entry<String, ManagedObjectReference> entry =
                                                            iterator.next();
            String parentPath = entry.getKey();
            ManagedObjectReference vmRef = entry.getValue();
            logger.debug("Getting disk backing info for VM {0}",
                         vmRef.getValue());
            Map<String, FileBackingInfo> diskDeviceKeyMap =
                                                          getFutureResult(GET_VM_DISK_BACKING_INFO_FUTURE
                                                                          + parentPath);
            logger.debug("Got disk backing info {0} for VM {1}",
                         diskDeviceKeyMap,
                         vmRef);
            allDiskDeviceKeyMap.putAll(diskDeviceKeyMap);
         }

         return finish(allDiskDeviceKeyMap);
      } catch (ExecutionException e) {
         logger.error(e, "Failed to get disk backing info.");
         // The failure is turned into a vAPI error result instead of being rethrown.
         Error error = OvfUnexpectedErrorFactory.asVapiError(e);
         return finish(error);
      }
   }
}
