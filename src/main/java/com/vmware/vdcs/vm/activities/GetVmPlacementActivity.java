/*
 * Computes a host and datastore placement for a new VM in a given cluster, running as a chain of
 * phases that each return the next one. The first phases fetch a config option asynchronously,
 * build a ConfigSpec with disk backings from it and submit a placement request for that spec. Once
 * the placement result arrives, the storage fabric service fills in the config spec. The filled
 * spec, with vMotion-compatible USB devices added when needed, and the placed hosts are then
 * written back into the shared placementSpec. Each phase registers a future under a string key
 * that the following phase reads, so the phases must run in the order they chain.
 */
package com.vmware.vdcs.vm.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcenter.vdcs.DiskAndVirtualMachineCreateSpec;
import com.vmware.vcenter.vdcs.DiskModel;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vcenter.vdcs.VmPlatformSettingsModel;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.placement.api.FabricData;
import com.vmware.vdcs.storagefabric.api.StorageVirtualMachineService;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vdcs.vm.DiskUtil;
import com.vmware.vdcs.vm.PlacementUtil;
import com.vmware.vdcs.vm.UsbUtil;
import com.vmware.vdcs.vm.VmUtils;
import com.vmware.vdcs.vm.api.VirtualMachineServiceTypesInternal;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.PlacementResult;
import com.vmware.vim.binding.vim.cluster.PlacementSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The activity to get target placement for a VM.
 *
 */
@TransientActivity
public class GetVmPlacementActivity extends
	SimpleActivity<VirtualMachineServiceTypesInternal.VirtualMachinePlacementSpec> {

   /**
    * Used only to name the phase method that each phase returns as its successor.
    */
   private static final GetVmPlacementActivity PHASES = Phases
      .of(GetVmPlacementActivity.class);

   /**
    * Keys under which each phase registers its future; the following phase reads the result back
    * under the same key, so the strings must match on both sides.
    */
   private static final String GET_CONFIG_OPTION_FUTURE =
      "getConfigOptionFuture";

   private static final String POPULATE_VIM_CONFIG_SPEC_FUTURE =
      "populateVimConfigSpecFuture";

   private static final String FIND_HOST_AND_DATASTORE_PLACEMENT =
      "findHostAndDatastorePlacement";

   /**
    * WSDL type name of VirtualMachine, used to mint a moref URI for a VM that does not exist yet.
    */
   private static final String VM_TYPE =
      VdcsUtil.getWsdlName(VirtualMachine.class);

   @Autowired
   private StorageVirtualMachineService storageVmService;

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private FeatureManager featureManager;

   /**
    * These fields carry state from one phase to the next; most are set in a phase and read by a
    * later one.
    */
   private VirtualMachineSpec vmSpec;

   private ConfigInfo vmInfo;

   private URI clusterUri;

   private URI vmUri;

   private URI hubUri;

   /**
    * Created empty in the config option phase; the same list instance is handed to the placement
    * activity, later searched for STORAGE fabric data, and finally returned in the result.
    */
   private ArrayList<FabricData> targetHubFabricData;

   /**
    * Built in the placement phase, its config spec is read in the storage fabric phase, and its
    * hosts and config spec are overwritten in the last phase before it is returned.
    */
   private PlacementSpec placementSpec;

   private PlacementResult placementResult;

   public GetVmPlacementActivity() {
   }

   public GetVmPlacementActivity(VirtualMachineSpec vmSpec, ConfigInfo vmInfo,
      URI clusterUri) {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());

      this.vmSpec = vmSpec;
      this.vmInfo = vmInfo;
      if (clusterUri != null) {
         this.clusterUri = clusterUri;
      }
   }

   @Override
   public Phase phaseBegin() {
      // The random URI is the VM's identity for the rest of the activity: it keys the placement
      // spec, the placement activity and the host extraction from the result.
      vmUri = IdUtils.getRandomMoRefUri(VM_TYPE);
      ManagedObjectReference clusterMoref = IdUtils.getMoRef(clusterUri);
      // The cluster is checked before any asynchronous work is submitted.
      VdcsUtil.validateCluster(clusterMoref, true);
      return PHASES.phaseGetConfigOptionFromEnvironmentBrowser();
   }

   public Phase phaseGetConfigOptionFromEnvironmentBrowser() {
      // The given cluster is used as the target hub.
      hubUri = clusterUri;
      // A new list is made each time this phase runs, so no stale fabric data is carried over.
      targetHubFabricData = new ArrayList<FabricData>();
      ManagedObjectReference clusterMoref = IdUtils.getMoRef(hubUri);

      String versionStr = null;
      // The hardware version is passed only when both platform settings and hwVersion are present;
      // otherwise versionStr stays null.
      if (vmSpec.getPlatformSettings() != null
         && vmSpec.getPlatformSettings().getHwVersion() != null) {
         VmPlatformSettingsModel.HardwareVersion version = vmSpec.getPlatformSettings().getHwVersion();
         versionStr = VmUtils.getHwVersion(version);
      }

      getLogger().trace("Requesting query of environment browser...");
      GetEnvironmentBrowserConfigOptionActivity getConfigOptionActivity =
         new GetEnvironmentBrowserConfigOptionActivity(clusterMoref, versionStr);
      ListenableFuture<ConfigOption> configOptionFuture =
         executor.submit(getConfigOptionActivity);
      getLogger().trace(
         "Requested ConfigOption from Environment Browser for VM {0}", vmUri);
      getLogger().trace("Requested query of environment browser");

      registerFuture(GET_CONFIG_OPTION_FUTURE, configOptionFuture);

      return PHASES.phaseFindHostAndDatastorePlacement();
   }

   public Phase phaseFindHostAndDatastorePlacement() {

      // This is an unchecked read, so a failed config option query is not caught here, unlike the
      // storage fabric step later on.
      ConfigOption configOption = getUncheckedFutureResult(GET_CONFIG_OPTION_FUTURE);

      ConfigSpec configSpec =
         VmUtils.createVmConfigSpec(vmSpec, vmInfo,
            IdUtils.getMoRef(hubUri), configOption);

      // fill backing based on vmSpec.getDisks
      // get PMEM disk feature flag
      Map<String, Structure> diskSpecs = null;
      // Disk models come from the VM storage section, while the disk specs come from converting
      // the whole vmSpec; both are given to fillBacking together with the PMEM feature flag.
      Map<String, DiskModel> diskModels = vmSpec.getVmStorage().getDisks();
      DiskAndVirtualMachineCreateSpec diskAndVmSpec =
         (DiskAndVirtualMachineCreateSpec) vmSpec
            ._convertTo(DiskAndVirtualMachineCreateSpec.class);
      diskSpecs = diskAndVmSpec.getDiskSpecs();

      DiskUtil.fillBacking(configSpec, null, diskModels, diskSpecs,
         featureManager.isEnabled(Feature.PMEM_DISK_SUPPORT));

      // A datastore moref is built only when the spec names a datastore; otherwise null is passed
      // to the placement spec.
      ManagedObjectReference targetDsMoref = null;
      String vmDatastoreId = vmSpec.getVmStorage().getDatastoreId();
      if (vmDatastoreId != null) {
         targetDsMoref = IdUtils.getMoRef(vmDatastoreId);
      }

      placementSpec =
         PlacementUtil.getPlacementSpec(PlacementSpec.PlacementType.create, vmUri,
            configSpec, targetDsMoref);
      FindHostAndDatastorePlacementActivity findHostAnddatastorePlacementActivity =
         new FindHostAndDatastorePlacementActivity(vmUri, hubUri,
            targetHubFabricData, placementSpec);
      Future<PlacementResult> future =
         executor.submit(findHostAnddatastorePlacementActivity);
      registerFuture(FIND_HOST_AND_DATASTORE_PLACEMENT, future);

      return PHASES.phasePopulateConfigSpecFromStorageFabric();
   }

   public Phase phasePopulateConfigSpecFromStorageFabric() {
      // Kept in a field because the last phase extracts the placed hosts from it.
      placementResult =
         getUncheckedFutureResult(FIND_HOST_AND_DATASTORE_PLACEMENT);
      getLogger().debug("PlacementResult is {0}", placementResult);

      getLogger().trace(
         "Requesting population of config spec in storage fabric...");
      // The config spec is read back out of placementSpec rather than rebuilt.
      ConfigSpec configSpec = placementSpec.getConfigSpec();
      FabricData storageFabricData =
         VdcsUtil.getFabricData(FabricData.Fabric.STORAGE, targetHubFabricData);
      Future<ConfigSpec> future =
         storageVmService.populateVimConfigSpec(configSpec, hubUri,
            placementResult, storageFabricData);
      registerFuture(POPULATE_VIM_CONFIG_SPEC_FUTURE, future);
      getLogger().trace("Requested population of config spec in storage fabric");

      return PHASES.phaseWaitForPopulateVimConfigSpecComplete();
   }

   public Phase phaseWaitForPopulateVimConfigSpecComplete() {

      getLogger()
         .trace("Check the result of populating config spec in storage fabric...");
      ConfigSpec configSpec;

      try {
         // A checked read: on ExecutionException the cause and inputs are logged and the activity
         // finishes with the exception, so placementSpec is left without hosts or a populated
         // spec.
         configSpec = getFutureResult(POPULATE_VIM_CONFIG_SPEC_FUTURE);
         getLogger().trace("Successfully populated ConfigSpec {0} for VM {1}.",
            configSpec, vmUri);
      } catch (ExecutionException e) {
         getLogger()
            .debug(e.getCause(),
               "storageVmService.populateVimConfigSpec call failed with input configSpec={0}, hubUri={1}",
               placementSpec.getConfigSpec(), hubUri);
         return finish(e);
      }

      // get placed hosts
      ManagedObjectReference[] hosts =
         PlacementUtil.extractHostFromPlacementResult(placementResult, vmUri);

      // USB devices are added only when the spec has a vMotion-compatible one; the first placed
      // host supplies the hostname, and null is used when no host was returned.
      if (UsbUtil.hasVmotionCompatible(vmSpec.getUsbDevices())) {
         ManagedObjectReference host = null;
         if (hosts != null && hosts.length > 0) {
            host = hosts[0];
         }
         configSpec =
            UsbUtil.addVmotionCompatibleUsbDeviceToConfigSpec(configSpec,
                     vmSpec, VdcsUtil.getVmHostname(host));
      }
      // Writing back into placementSpec makes the returned result carry the placed hosts and the
      // final config spec.
      placementSpec.setHosts(hosts);
      placementSpec.setConfigSpec(configSpec);

      getLogger().debug("Successfully populated ConfigSpec for VM {0}.", vmUri);
      // The result bundles the updated placement spec with the hub URI and the fabric data list
      // used during placement.
      return finish(new VirtualMachineServiceTypesInternal.VirtualMachinePlacementSpec(placementSpec, hubUri,
         targetHubFabricData));

   }
}
