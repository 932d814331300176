/*
 * Applies a vCenter guest customization to one VM as a chain of phases. phaseBegin turns the VM id
 * into a managed object reference. The activity then reads the VM config to poll for a positive
 * VMware Tools version, retrying every 10 seconds up to 12 times and going ahead anyway after
 * that. phaseApplyCustomization resolves the customization into a spec item, either from a stored
 * spec by id or from XML, then validates and starts it. phaseWaitForTaskComplete polls the
 * resulting task each second. The result is true only when the task ends in success; a null spec
 * item, a customization fault or a task error each give false.
 */
package com.vmware.ovfs.activities;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.VcenterGuestCustomization;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.CustomizationFault;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ToolsConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Applies a guest customization to a VM.
 */
public class CustomizeVmActivity extends SimpleActivity<Boolean> {

   private static final Logger logger = LoggerHelper
         .getLogger(CustomizeVmActivity.class);

   /**
    * Used to name the step each phase method returns next, as in PHASES.phaseGetToolsVersion(),
    * optionally with a delay.
    */
   private static final CustomizeVmActivity PHASES = Phases
         .of(CustomizeVmActivity.class);

   /**
    * Key under which phaseGetToolsVersion registers the config future and
    * phaseGetToolsVersionResult reads it back; both phases must use the same key.
    */
   private static final String GET_VM_CONFIG_FUTURE = "get-vm-config-future";

   private static final long TASK_POLLING_INTERVAL = 1000; // milliseconds
   /**
    * Paired with TOOLS_VERSION_POLLING_MAX_COUNT: 12 retries spaced 10000 ms apart give 12 × 10 s
    * = 120 s of waiting before customization goes ahead without a tools version.
    */
   private static final long TOOLS_VERSION_POLLING_INTERVAL_MS = TimeUnit.SECONDS.toMillis(10);

   // we wait for tools version to be reported for up to 2 minutes
   private static final int TOOLS_VERSION_POLLING_MAX_COUNT = 12;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   private ManagedObjectReference vmRef;
   private String vmId;
   private VcenterGuestCustomization customization;

   /**
    * Counts tools-version retries across phases; it starts at 0 and is incremented before each
    * delayed re-read, so at most 12 re-reads follow the first one.
    */
   private int retryCount;

   public CustomizeVmActivity() {}

   public CustomizeVmActivity(String vmId,
      VcenterGuestCustomization customization) {

      super(
            ActivityUtils.newHandle(),
            ActivityUtils.newHandle());

      this.vmId = vmId;
      this.customization = customization;
   }

   /**
    * Builds the spec item for the requested customization type, using its own borrowed handle,
    * which is released when the try block ends. A stored-spec lookup that reports NotFound becomes
    * a vAPI NotFound error, and XML the spec manager rejects with CustomizationFault becomes an
    * InvalidArgument error. Any type other than SPECIFICATION or XML raises AssertionError. All of
    * these are thrown, not returned as a result.
    */
   private CustomizationSpecItem resolveCustomization(
         VcenterGuestCustomization customization) {

      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         CustomizationSpecManager specMgr =
            vcHandle.getVcStubFactory().getCustomizationSpecManager();
         if (customization.getType() == VcenterGuestCustomization.Type.SPECIFICATION) {
            String customizationId = customization.getSpecificationId();
            try {
               return specMgr.get(customizationId);
            } catch (NotFound e) {
               logger.error(
                     e,
                     "CustomizationSpec {0} not found",
                     customizationId);

               throw new VapiErrorBuilder(com.vmware.vapi.std.errors.NotFound.class)
                     .append(
                           MessageKeys.object_not_found,
                           customizationId)
                     .build();
            }
         } else if (customization.getType() == VcenterGuestCustomization.Type.XML) {
            String xmlSpec = customization.getXml();
            try {
               return specMgr.xmlToSpecItem(xmlSpec);
            } catch (CustomizationFault e) {
               logger.error(
                     e,
                     "Invalid formatting of CustomizationSpec XML, {0}",
                     xmlSpec);
               throw new VapiErrorBuilder(InvalidArgument.class)
                     .append(
                           MessageKeys.invalid_ovf_parameter,
                           xmlSpec)
                     .build();
            }
         } else {
            throw new AssertionError(
                  "Unexpected VcenterGuestCustomization type");
         }
      }
   }

   @Override
   public Phase phaseBegin() {
      logger.debug(
            "Customization of VM {0} started, customization {1}",
            vmId,
            customization);

      // Convert the ids to managed object references
      vmRef = IdUtils.getValidatedMoRef(vmId, VirtualMachine.class);
      // Checked only when Java assertions are enabled at runtime.
      assert vmRef != null : "Invalid VM id: " + vmId;

      return PHASES.phaseGetToolsVersion();
   }

   /**
    * Starts an asynchronous read of the VM's config and registers its future for the next phase;
    * the handle is held only while the request is issued.
    */
   public Phase phaseGetToolsVersion() {

      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         VirtualMachine vm = vcHandle.getManagedObject(VirtualMachine.class, vmRef);
         BlockingFuture<ConfigInfo> futureResult = new BlockingFuture<>();

         vm.getConfig(futureResult);

         registerFuture(GET_VM_CONFIG_FUTURE, futureResult);
      }

      return PHASES.phaseGetToolsVersionResult();
   }

   public Phase phaseGetToolsVersionResult() {
      try {
         ConfigInfo configInfo = getFutureResult(GET_VM_CONFIG_FUTURE);
         final ToolsConfigInfo toolsInfo = configInfo.getTools();
         // A VM without tools info is treated the same as one reporting no version.
         final Integer toolsVersion = (toolsInfo != null) ? toolsInfo.getToolsVersion() : null;

         logger.info("VM {0}: Got toolsVersion: {1}", vmId, toolsVersion);

         // Worked case: if the version stays null or 0, retryCount goes 1, 2, … 12 over twelve
         // delayed re-reads. On the thirteenth result retryCount is 12, so the middle branch no
         // longer applies and the timeout branch customizes anyway.
         if (toolsVersion != null && toolsVersion > 0) {
            return PHASES.phaseApplyCustomization();

         } else if (retryCount < TOOLS_VERSION_POLLING_MAX_COUNT) {
            // continue polling
            ++retryCount;
            logger.debug(
                  "VM {0}: Waiting for toolsVersion. Retry count: {1}/{2}.",
                  vmId,
                  retryCount,
                  TOOLS_VERSION_POLLING_MAX_COUNT);

            return PHASES
                  .phaseGetToolsVersion()
                  .delayInMs(TOOLS_VERSION_POLLING_INTERVAL_MS);

         } else {
            // timeout
            logger.warn("VM {0}: Unable to get toolsVersion. Attempting to customize VM anyway.", vmId);
            return PHASES.phaseApplyCustomization();
         }

      } catch (ExecutionException e) {
         // A failed config read ends the activity with the converted vAPI error, and no
         // customization is attempted.
         logger.error(e, "VM {0}: Failed to get VM config info", vmId);
         com.vmware.vapi.std.errors.Error error = OvfUnexpectedErrorFactory.asVapiError(e);
         return finish(error);
      }
   }

   public Phase phaseApplyCustomization() {
      // Resolved before the handle below is borrowed, so resolveCustomization's handle is already
      // released. Its vAPI errors are not caught in this phase and propagate out of it.
      CustomizationSpecItem specItem =
         resolveCustomization(customization);

      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         VirtualMachine vm = vcHandle.getInventory().getVm(vmRef);

         if (specItem == null) {
            // No customization to apply
            return finish(Boolean.FALSE);
         }

         try {
            // Validation runs before customize, so a spec the VM rejects raises CustomizationFault
            // without starting a task. A fault from either call ends the activity with false.
            vm.checkCustomizationSpec(specItem.getSpec());

            ManagedObjectReference taskRef = vm.customize(specItem.getSpec());
            // Called directly rather than through PHASES, so the first task-state check happens
            // immediately in this phase, while this phase's handle is still open.
            return phaseWaitForTaskComplete(taskRef);
         } catch (CustomizationFault e) {
            // The spec could not be applied - finish with false instead of an error
            logger.error(
                  e,
                  "CustomizationSpec {0} could not be applied to {1}",
                  specItem, vmId);
            return finish(Boolean.FALSE);
         }
      }
   }

   public Phase phaseWaitForTaskComplete(ManagedObjectReference taskRef) {

      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {

         Task task = vcHandle.getInventory().getTask(taskRef);

         // States other than success and error, such as queued or running, send control to the
         // else branch, which polls again after a one-second delay with no attempt limit.
         TaskInfo.State state = task.getInfo().getState();
         if (state == TaskInfo.State.success
               || state == TaskInfo.State.error) {

            if (state == TaskInfo.State.success) {
               logger.debug(
                     "Customization {0} successfully applied to {1}",
                     customization, vmId);
            } else {
               logger.error(
                     task.getInfo().getError(),
                     "Customization {0} failed to be applied to {1}",
                     customization, vmId);
            }

            // A task error ends as false rather than as an activity error; the task's own fault is
            // only logged.
            return finish(state == TaskInfo.State.success);
         } else {
            // continue polling until task state is finally determined
            return PHASES
                  .phaseWaitForTaskComplete(taskRef)
                  .delayInMs(TASK_POLLING_INTERVAL);
         }
      }
   }
}
