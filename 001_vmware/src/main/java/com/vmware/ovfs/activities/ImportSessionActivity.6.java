package com.vmware.ovfs.activities;
import com.vmware.content.library.item.StorageTypes;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.hwconfig.HardwareConfigCache;
import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.ovfs.util.ImportUtil;
import com.vmware.ovfs.util.TransferServiceUtil;
import com.vmware.ovfs.util.VimUtil;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.DatastoreMappingParams;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.vdcs.VAppTypes;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vcenter.vdcs.VmStorageModel;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vdcs.vapp.VAppInternalService;
import com.vmware.vdcs.vm.activities.GetVmConfigSpecTreeClassicActivity;
import com.vmware.vdcs.vm.api.VirtualMachineServiceInternal;
import com.vmware.vdcs.vm.api.VirtualMachineServiceTypesInternal;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vim.binding.vim.ImportSpec;
import com.vmware.vim.binding.vim.OvfConsumer;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.vApp.VAppConfigSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.util.PmemUtil;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ImportSessionActivity extends SimpleTaskActivity<Void>
      implements SimpleActivityValidator, AuditableSimpleActivity<Void> {

  private static final Logger logger = LoggerHelper.getLogger(
         ImportSessionActivity.class);

   private static final ImportSessionActivity PHASES =
         Phases.of(ImportSessionActivity.class);

   @Autowired private SimpleActivityExecutor executor;
   @Autowired private VcVimHandleFactory vcVimHandleFactory;
   @Autowired private TransferServiceUtil transferUtil;
   @Autowired private VAppInternalService vappInternal;
   @Autowired private VirtualMachineServiceInternal vmInternal;
   @Autowired private VimUtil vimUtil;
   @Autowired private HardwareConfigCache configCache;

   private TargetInfo targetInfo;

   private ImportSessionTypes.CreateSpec importParams;
   private ManagedObjectReference importLeaseRef;
   private HttpNfcLease.Info importLeaseInfo;
   private VAppTree vappTree;
   private Map<String, StorageTypes.Info> storageInfos;
   private boolean fromLibrary;
   private List<Structure> instantiationParams;
   private OvfConsumer.OstNode instantiationOstNode;

   private boolean doPlacementForRP;

   public Phase phaseGetSetupNetworkingResult() {
      try {
         logger.debug("Checking result of networking setup...");

         getFutureResult("setupNetworking");

         logger.debug("Setup of networking successful");

         return getPlacementRecommendation();
      } catch (ExecutionException e) {
         final Throwable cause = e.getCause();

         logger.error("Failed to setup networking");

         if (cause instanceof Error) {
            setErrorState((Error) cause);
         } else {
            setErrorStateInternalServerError(cause);
         }

         return PHASES.phaseMonitorSession();
      }
   }

   /*
    * Get placement recommendation
    */

   private Phase getPlacementRecommendation() {
      if (targetInfo.isResourcePoolTarget()) {
         URI rpUri = targetInfo.getTargetId();
         logger.debug("Requesting tree for import into resource pool {0}...", rpUri);
         // check input parameter has pmem storage profile or not
         for (Pair<String, VAppTree> pair : vappTree) {
            VAppTree tree = pair.getRight();
            if (!tree.isVApp()) {
               VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
               VmStorageModel vmStorage = vmSpec.getVmStorage();
               if (vmStorage != null && PmemUtil.isPmemProfile(vmStorage.getStorageProfileId())) {
                  Error ovfError =
                     VapiErrorBuilder.build(Unsupported.class, MessageKeys.unsupported_pmem_home);
                  setErrorState(ovfError);
                  return PHASES.phaseMonitorSession();
               }
            }
         }
         DatastoreMappingParams dsParams = OvfCommons.getOvfParameter(instantiationParams,
               DatastoreMappingParams.class);
         if (ImportUtil.hasStorageProfile(dsParams) && !ImportUtil.hasStoragePodTarget(dsParams)) {
            String crId = configCache.getComputeResourceForResourcePool(
                  IdUtils.toVapiId(targetInfo.getTargetId()));
            ManagedObjectReference crMoRef = null;
            if (crId != null) {
               crMoRef = IdUtils.getMoRef(crId);
            }
            if (crMoRef == null || !VimTypes.CLUSTER.equals(crMoRef.getType())) {
               Error error = new VapiErrorBuilder(InvalidArgument.class).append(
                        MessageKeys.invalid_resource_pool_type_for_storage_profile)
                     .build();
               logger.error("Storage profile is not supported because deployment "
                     + "target is not a cluster");
               setErrorState(error);
               return PHASES.phaseMonitorSession();
            } else if (VdcsUtil.isClusterDrsEnabled(crMoRef)) {
               // Do placement with target cluster
               doPlacementForRP = true;

               URI clusterUri = IdUtils.getUri(crId);

               return getVimConfigSpecs(clusterUri);
            } else if (!ImportUtil.isValidForDrsDisabledCluster(dsParams)) {
               Error error = VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.require_target_datastore_for_drs_disabled_cluster,
                     VdcsUtil.getClusterName(crMoRef));
               logger.error("No target datastore specified to deploy on "
                     + "DRS disabled cluster.");
               setErrorState(error);
               return PHASES.phaseMonitorSession();
            }
         }

         Map<String, Pair<VirtualMachineSpec, ConfigInfo>> vmSpecs = new HashMap<>();

         for (Pair<String, VAppTree> pair : vappTree) {
            String path = pair.getLeft();
            VAppTree tree = pair.getRight();

            if (tree.isVApp()) {
               VAppTypes.ConfigSpec vappConfigSpec = tree.getVAppSpec();
               Future<VAppConfigSpec> vappFuture =
                     vappInternal.constructVAppConfigSpec(null, vappConfigSpec);
               registerFuture("getVimConfig:" + path, vappFuture);
            } else {
               vmSpecs.put(path, new ImmutablePair<>(
                     tree.getVirtualMachineSpec(),
                     tree.getVirtualMachineInfo()));
            }
         }

         URI clientToken = getHandleAsUri();
         ManagedObjectReference resourcePoolMoRef = IdUtils.getMoRef(rpUri);
         ManagedObjectReference hostMoRef =
               IdUtils.getMoRefAllowNull(targetInfo.getHostSystemId());

         URI createTreeToken =
               URI.create(clientToken + "GetVmConfigSpecTreeClassicActivity");

         GetVmConfigSpecTreeClassicActivity activity =
               new GetVmConfigSpecTreeClassicActivity(
                     createTreeToken, vmSpecs, resourcePoolMoRef, hostMoRef);
         Future<Map<String, ConfigSpec>> treeFuture = executor.submit(activity);
         registerFuture("getVimConfigTree", treeFuture);

         logger.debug("Requested tree for import into resource pool {0}", rpUri);

         return PHASES.phaseGetVimPlacementSpecResult();
      }
      return finish(expectedVdcOrRp());
   }

   private AssertionError expectedVdcOrRp() {
      throw new AssertionError("Expected either VDC or RP target at this point, got "
            + targetInfo.getType());
   }

   private Phase getVimConfigSpecs(URI clusterUri) {

      logger.debug("Requesting placement to generate config spec...");

      for (Pair<String, VAppTree> pair : vappTree) {
         String path = pair.getLeft();
         VAppTree tree = pair.getRight();

         if (tree.isVApp()) {
            VAppTypes.ConfigSpec vappConfigSpec = tree.getVAppSpec();
            Future<VAppConfigSpec> vappFuture =
                  vappInternal.constructVAppConfigSpec(null, vappConfigSpec);
            registerFuture("getVimConfig:" + path, vappFuture);
         } else {
            VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
            ConfigInfo vmInfo = tree.getVirtualMachineInfo();

            Future<VirtualMachineServiceTypesInternal.VirtualMachinePlacementSpec> vmFuture =
                  vmInternal.getVimPlacementSpec(vmSpec, vmInfo, clusterUri);
            registerFuture("getVimConfig:" + path, vmFuture);
         }
      }

      logger.debug("Requested placement to generate config spec");

      return PHASES.phaseGetVimPlacementSpecResult();
   }

   public Phase phaseGetVimPlacementSpecResult() {
      try {
         logger.debug("Getting config specs for import...");

         Map<String, Object> configSpecs = new HashMap<>();

         for (Pair<String, VAppTree> pair : vappTree) {
            String path = pair.getLeft();
            VAppTree tree = pair.getRight();

            if (tree.isVApp()) {
               Object result = getFutureResult("getVimConfig:" + path);
               configSpecs.put(path, result);
            } else if (doPlacementForRP) {
               VirtualMachineServiceTypesInternal.VirtualMachinePlacementSpec vmPlacementSpec =
                     (VirtualMachineServiceTypesInternal.VirtualMachinePlacementSpec) getFutureResult(
                           "getVimConfig:" + path);
               configSpecs.put(path, vmPlacementSpec.getPlacementSpec().getConfigSpec());
            }
         }


         if (!doPlacementForRP) {
            @SuppressWarnings("unchecked")
            Map<String, ConfigSpec> vmConfigSpecs =
               (Map<String, ConfigSpec>) getFutureResult("getVimConfigTree");
            configSpecs.putAll(vmConfigSpecs);
         }

         logger.debug("Got placement specs for import");

         return importVApp(configSpecs);
      } catch (ExecutionException e) {
         final Throwable cause = e.getCause();

         logger.error("getVimPlacementSpecs failed");

         if (cause instanceof Error) {
            setErrorState((Error) cause);
         } else {
            setErrorStateInternalServerError(cause);
         }

         return PHASES.phaseMonitorSession();
      }
   }

   /*
    * importVApp
    */

   @SneakyThrows
   private Phase importVApp(Map<String, Object> configSpecs) {
      ImportSpec importSpec = vimUtil.createImportSpec(vappTree, configSpecs, instantiationOstNode);
      logger.debug("Import spec: {0}", importSpec);

      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         VcInventory inventory = handle.getInventory();

         logger.debug("Get import target morefs...");

         if (!targetInfo.isResourcePoolTarget()) {
            return finish(expectedVdcOrRp());
         }

         ResourcePool rp;
         ManagedObjectReference hostRef;
         ManagedObjectReference folderRef;

         try {
            rp = inventory.getResourcePool(IdUtils.getMoRef(targetInfo.getTargetId()));
            hostRef = IdUtils.getMoRefAllowNull(targetInfo.getHostSystemId());

            folderRef = getResourcePoolFolder(rp, inventory, targetInfo.getFolderId());
         } catch (ManagedObjectNotFound e) {
            logger.error(e, "Error looking up resource pool or folder");
            throw new VapiErrorBuilder(NotFound.class).append(
                  MessageKeys.object_not_found,
                  targetInfo.getTargetId())
                  .build();
         }

         logger.debug("Got import targets: RP = {0}, host = {1}, folder = {2}", rp, hostRef, folderRef);

         if (fromLibrary) {
            boolean useNfcCopy = transferUtil.useCopyOptimization();
            boolean fromDatastore = "ds".equals(storageInfos.values().iterator().next().getStorageUris().get(0).getScheme());

            if (useNfcCopy && fromDatastore) {
               // Disks copied from a datastore are imported without eager scrub
               vimUtil.disableVirtualDiskEagerScrub(importSpec);
            }
         }

         logger.debug("Requesting import of import spec...");

         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();
         rp.importVApp(importSpec, folderRef, hostRef, future);
         registerFuture("importVapp", future);

         logger.debug("Requested import of import spec");

         return PHASES.phaseGetImportVAppResult();
      }
   }

   private ManagedObjectReference getResourcePoolFolder(ResourcePool rp, VcInventory inventory,
         String folderId) {
      if (rp instanceof VirtualApp) {
         if (!StringUtils.isEmpty(folderId)) {
            logger.info("Ignoring folder argument {0} because target resource pool is a vApp", folderId);
         }
         return null;
      } else if (folderId == null) {
         logger.debug("Getting vm-folder for resource pool...");
         ManagedObjectReference computeRef = rp.getOwner();
         logger.debug("Compute resource is {0}", computeRef);
         Future<ManagedObjectReference> futureDc = inventory.getDatacenterForCompute(computeRef);
         Datacenter datacenter;
         try {
            datacenter = inventory.getDatacenter(futureDc.get());
         } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e.getCause());
         }
         logger.debug("Datacenter is {0}", datacenter);
         ManagedObjectReference vmFolderMoref = datacenter.getVmFolder();
         logger.debug("VM-folder is {0}", vmFolderMoref);
         return vmFolderMoref;
      } else {
         return IdUtils.getMoRef(folderId);
      }
   }

   public Phase phaseGetImportVAppResult() {
      try {
         logger.debug("Get result of importVApp call...");

         importLeaseRef = (ManagedObjectReference) getFutureResult("importVapp");

         logger.debug("Got result of importVApp call, lease {0}", importLeaseRef);

         return getImportLeaseState();
      } catch (ExecutionException e) {
         final Throwable cause = e.getCause();

         logger.error("importVApp failed");

         setErrorStateInternalServerError(cause);

         return PHASES.phaseMonitorSession();
      }
   }

   /*
    * Monitor import lease state
    */

   private Phase getImportLeaseState() {
      queryImportLeaseState();
      return PHASES.phaseGetImportLeaseStateResult();
   }

   public Phase phaseGetImportLeaseStateResult() {
      try {
         logger.debug("Get result of query for lease state...");

         HttpNfcLease.State state =
               (HttpNfcLease.State) getFutureResult("getImportLeaseState");

         logger.debug("Got result of query for lease state: {0}", state);

         return monitorImportLease(state);
      } catch (ExecutionException e) {
         final Throwable cause = e.getCause();

         logger.error("Failed to get state for import lease");

         if (cause instanceof ManagedObjectNotFound) {
            setErrorStateImportLeaseNotFound();
         } else {
            setErrorStateInternalServerError(cause);
         }
         return PHASES.phaseMonitorSession();
      }
   }

   private Phase monitorImportLease(HttpNfcLease.State state) {
      switch (state) {
         case initializing:
            queryImportLeaseState();
            return PHASES.phaseGetImportLeaseStateResult().delayInMs(5000);
         case ready:
            queryImportLeaseInfo();
            return PHASES.phaseGetImportLeaseInfoResult();
         case done:
            logger.error("Import lease prematurely complete");

            Error error = new VapiErrorBuilder(ServiceUnavailable.class).append(
                        MessageKeys.import_lease_completed).build();
            setErrorState(error);
            return PHASES.phaseMonitorSession();
         case error:
            queryImportLeaseError();
            return PHASES.phaseGetImportLeaseErrorResult();
         default:
            logger.error("Unexpected state for import lease: {0}", state);

            setErrorStateInternalServerErrorNoMessage();

            return PHASES.phaseMonitorSession();
      }
   }

   public Phase phaseGetImportLeaseErrorResult() {
      try {
         Exception e = (Exception) getFutureResult("getImportLeaseError");
         logger.error(e, "Import lease error");

         Error error = OvfUnexpectedErrorFactory.asVapiError(e);
         setErrorState(error);
         return PHASES.phaseMonitorSession();
      } catch (ExecutionException e) {
         final Throwable cause = e.getCause();
         logger.error(cause, "Failed to get error for import lease");

         if (cause instanceof ManagedObjectNotFound) {
            setErrorStateImportLeaseNotFound();
         } else {
            setErrorStateInternalServerError(cause);
         }

         return PHASES.phaseMonitorSession();
      }
   }

   public Phase phaseGetImportLeaseInfoResult() {
      try {
         logger.debug("Get lease info...");

         importLeaseInfo = (HttpNfcLease.Info) getFutureResult("getImportLeaseInfo");

         logger.debug("Got lease info: {0}", importLeaseInfo);

         if (fromLibrary) {
            String itemId = importParams.getContentLibraryItem();
            return PHASES.phaseCreateDownloadSessionForLibraryItem(itemId, true);
         } else {
            return configureTransferSession();
         }
      } catch (ExecutionException e) {
         final Throwable cause = e.getCause();

         logger.error(cause, "Failed to get info for import lease");

         if (cause instanceof ManagedObjectNotFound) {
            setErrorStateImportLeaseNotFound();
         } else {
            setErrorStateInternalServerError(cause);
         }

         return PHASES.phaseMonitorSession();
      }
   }

}
