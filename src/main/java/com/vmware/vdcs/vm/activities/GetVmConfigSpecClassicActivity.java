/*
 * Builds the vSphere ConfigSpec for creating a VM in a resource pool, as a chain of phases that
 * each hand off to the next. The first phase submits a target-validation activity and the second
 * reads the compute resource it returns. That compute resource and the spec's hardware version go
 * to a second activity that fetches a ConfigOption. The ConfigSpec is then built from the VM spec,
 * the ConfigInfo, the compute resource and that ConfigOption, and its disk backings are filled in.
 * The finished spec is the activity's result, and any failure of either sub-activity ends the
 * chain with that exception.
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
import com.vmware.vcenter.vdcs.VmStorageModel;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.vm.DiskUtil;
import com.vmware.vdcs.vm.VmUtils;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimActivityAdapter;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.persistence.Transient;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Asynchronous activity for getting ConfigSpec for vm creation on an ESX Resource Pool.
 */
@TransientActivity
public class GetVmConfigSpecClassicActivity extends SimpleActivity<ConfigSpec> {
   private static final Logger logger = LoggerHelper.getLogger(GetVmConfigSpecClassicActivity.class);
   /**
    * Used only to name the next phase that a step returns, so the chain's order is set by these
    * return statements.
    */
   private static final GetVmConfigSpecClassicActivity PHASES = (GetVmConfigSpecClassicActivity) Phases.of(GetVmConfigSpecClassicActivity.class);
   /**
    * The two future keys link each registerFuture call to the matching getFutureResult call in the
    * next phase.
    */
   private static final String FUTURE_VALIDATE_RESOURCE_POOL_TARGET = "validateRpTarget";
   private static final String FUTURE_QUERY_CONFIG_OPTION = "envBrowserQueryConfigOption";
   @Transient
   private final VimActivityAdapter vimActivityAdapter = new VimActivityAdapter(this);
   @Autowired
   private SimpleActivityExecutor executor;
   @Autowired
   private FeatureManager featureManager;
   private VirtualMachineSpec vmSpec;
   private ConfigInfo vmInfo;
   private ManagedObjectReference resourcePoolMoRef;
   /**
    * Left unset by the constructor, and filled by phaseGetValidateTargetResult before
    * queryConfigOption and createVmConfigSpec read it.
    */
   private ManagedObjectReference computeResourceMoref;

   public GetVmConfigSpecClassicActivity(VirtualMachineSpec vmSpec,
         ConfigInfo vmInfo,
         ManagedObjectReference resourcePoolMoRef) {
      // Each instance gets a fresh handle and entity id.
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.vmSpec = vmSpec;
      this.vmInfo = vmInfo;
      this.resourcePoolMoRef = resourcePoolMoRef;
   }

   public GetVmConfigSpecClassicActivity() {
   }

   @Override
   public Phase phaseBegin() {
      return validateTarget();
   }

   private Phase validateTarget() {
      logger.trace("Requesting validation of target...");
      // May be null when the spec gives no hardware version, and the null is passed on to the
      // validation activity.
      String hwVersion = getHardwareVersion();
      ValidateResourcePoolTargetActivity activity = new ValidateResourcePoolTargetActivity(
            hwVersion, resourcePoolMoRef);
      ListenableFuture<ManagedObjectReference> future = this.executor.submit(activity);
      // Registering the future under its key lets the returned phase fetch the result once the
      // sub-activity completes.
      this.registerFuture(FUTURE_VALIDATE_RESOURCE_POOL_TARGET, future);
      logger.trace("Requested validation of target");
      return PHASES.phaseGetValidateTargetResult();
   }

   public Phase phaseGetValidateTargetResult() {
      try {
         logger.trace("Get result of validating target...");
         // The validation activity's result is the compute resource that owns the resource pool,
         // and the config option query is made against it.
         computeResourceMoref = (ManagedObjectReference) getFutureResult(FUTURE_VALIDATE_RESOURCE_POOL_TARGET);
         logger.trace("Got result of validating target: {0}", computeResourceMoref);
      } catch (ExecutionException e) {
         // A failed validation ends the whole activity here, and no config option query is made.
         return finishExecutionException(e, "Error validating vm-spec on RP {0}", resourcePoolMoRef);
      }
      return queryConfigOption();
   }

   private Phase queryConfigOption() {
      logger.trace("Requesting config option...");
      GetEnvironmentBrowserConfigOptionActivity getConfigOptionActivity = new GetEnvironmentBrowserConfigOptionActivity(
            computeResourceMoref, getHardwareVersion());
      ListenableFuture<ConfigOption> future = this.executor.submit(getConfigOptionActivity);
      this.registerFuture(FUTURE_QUERY_CONFIG_OPTION, future);
      logger.trace("Requested config option");
      return PHASES.phaseQueryConfigOptionResult();
   }

   private String getHardwareVersion() {
      String versionStr = null;
      // Both the platform settings and their hardware version must be present, or else the method
      // returns null.
      if (vmSpec.getPlatformSettings() != null &&
          vmSpec.getPlatformSettings().getHwVersion() != null) {
         VmPlatformSettingsModel.HardwareVersion version = vmSpec.getPlatformSettings().getHwVersion();
         versionStr = VmUtils.getHwVersion(version);
      }
      return versionStr;
   }

   public Phase phaseQueryConfigOptionResult() {
      logger.trace("Get config option...");
      ConfigOption configOption;
      try {
         configOption =
               (ConfigOption) getFutureResult(FUTURE_QUERY_CONFIG_OPTION);
      } catch (ExecutionException e) {
         // The error is logged under the VM's name before the activity ends with the exception.
         getLogger().error(e, "Error retrieving ConfigOption from EnvironmentBrowser for {0}", vmSpec.getVm().getName());
         return finishExecutionException(e);
      }
      logger.trace("Got config option");
      return createVmConfigSpec(configOption);
   }

   private Phase createVmConfigSpec(ConfigOption configOption) {
      // Holds only if the validation phase ran first and stored its result.
      assert computeResourceMoref != null;
      logger.trace("Creating config spec...");
      // Create the config spec
      ConfigSpec configSpec = VmUtils.createVmConfigSpec(vmSpec, vmInfo, computeResourceMoref,
            configOption);
      logger.trace("Created config spec");

      // Fill disk spec backing
      logger.trace("Filling disk backing...");
      VmStorageModel vmStorage = vmSpec.getVmStorage();
      ConfigInfo configInfo = null;
      // The disk models keyed by name come from the VM storage section, and the disk specs come
      // from the same VM spec converted to the disk-and-VM create type.
      Map<String, DiskModel> diskModels = vmStorage.getDisks();
      DiskAndVirtualMachineCreateSpec vmDiskSpec = (DiskAndVirtualMachineCreateSpec) vmSpec
            ._convertTo(DiskAndVirtualMachineCreateSpec.class);
      Map<String, Structure> diskSpecs = vmDiskSpec.getDiskSpecs();
      // A null ConfigInfo is passed, and the PMEM disk feature flag is read at this call and
      // passed along to fillBacking.
      DiskUtil.fillBacking(configSpec, configInfo, diskModels, diskSpecs, featureManager.isEnabled(Feature.PMEM_DISK_SUPPORT));
      logger.trace("Filled disk backing");
      // The filled ConfigSpec becomes the activity's result.
      return finish(configSpec);
   }

}
