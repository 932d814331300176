/*
 * Runs as a two-phase activity that finds the disk provisioning types a compute resource and host
 * offer for an envelope. The first phase picks a hardware version from the envelope's virtual
 * systems, submits a GetEnvironmentBrowserConfigOptionActivity to the executor, and registers its
 * future under a fixed name. The second phase reads that future and passes the ConfigOption to
 * DiskProvisioningTypesHelper. The activity finishes with the type list, with an empty list when
 * the lookup fails with NotFound, or with the error otherwise.
 */
package com.vmware.ovfs.handler.hardware.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovf.hardware.HardwareVersion;
import com.vmware.ovf.hardware.config.HardwareVersionProvider;
import com.vmware.ovf.hardware.select.HardwareSectionSelector;
import com.vmware.ovf.hardware.select.NoSupportedVersionsException;
import com.vmware.ovf.hardware.util.HardwareVersionComparator;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.VirtualSystemElement;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.hwconfig.HardwareVersionProviderLookup;
import com.vmware.ovfs.hwconfig.IssuesCallback;
import com.vmware.ovfs.hwconfig.NullIssuesCallback;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.ovf.DiskProvisioningType;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.vm.activities.GetEnvironmentBrowserConfigOptionActivity;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * For given compute resource and host, determines what
 * disk provisioning types they support, limited to the given envelope.
 * The hardware version used to query for {@link ConfigOption} is the
 * oldest preferred version of the envelope's virtual systems, or the
 * provider's default version if none is specified.
 */
@TransientActivity
public class GetDiskProvisioningTypesComputeResourceActivity
extends SimpleActivity<List<DiskProvisioningType>> {

   private static final Logger logger =
         LoggerHelper.getLogger(GetDiskProvisioningTypesComputeResourceActivity.class);

   /**
    * Phase proxy used to name the next phase method, as when getConfigOption returns
    * PHASES.phaseGetConfigOptionResult().
    */
   private static final GetDiskProvisioningTypesComputeResourceActivity PHASES =
         Phases.of(GetDiskProvisioningTypesComputeResourceActivity.class);
   /**
    * Key that links the future registered in getConfigOption to the lookup in
    * phaseGetConfigOptionResult; both must use the same name.
    */
   private static final String GET_CONFIG_OPTION_FUTURE_NAME =
         "getConfigOption";

   /**
    * Inputs set only by the four-argument constructor; the no-argument constructor leaves them
    * null.
    */
   private TargetInfo targetInfo;
   private EnvelopeElement envelope;
   private ManagedObjectReference crMoref;
   private ManagedObjectReference hostMoref;

   /**
    * Injected collaborators that getHardwareVersion and getConfigOption dereference, so they must
    * be wired before phaseBegin runs.
    */
   @Autowired
   private HardwareVersionProviderLookup hwVersionLookup;

   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Creates new disk provisioning type determining activity.
    * @param targetInfo target used to look up the hardware version provider
    * @param envelope envelope whose virtual systems determine the hardware version
    * @param crMoref compute resource managed object reference
    * @param hostMoref host managed object reference
    */
   public GetDiskProvisioningTypesComputeResourceActivity(final TargetInfo targetInfo, final EnvelopeElement envelope, final ManagedObjectReference crMoref, final ManagedObjectReference hostMoref) {
      // Each instance gets a fresh handle and entity id.
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.targetInfo = targetInfo;
      this.envelope = envelope;
      this.crMoref = crMoref;
      this.hostMoref = hostMoref;
   }

   /**
    * No-argument constructor.
    */
   public GetDiskProvisioningTypesComputeResourceActivity() {
   }

   // --- IMPLEMENTATION OF SimpleActivity<List<DiskProvisioningType>> ---

   /**
    * Starts by requesting the config option.
    *
    * @return Next phase.
    */
   @Override
   public Phase phaseBegin() {
      return getConfigOption();
   }

   // --- HARDWARE VERSION SELECTION LOGIC ---

   private HardwareVersion getHardwareVersion() throws NoSupportedVersionsException {
      // Collects each virtual system's preferred hardware version from the provider for this
      // target, skipping systems that yield null, then returns the minimum under
      // HardwareVersionComparator. Example: two virtual systems with different preferred versions
      // give the one the comparator orders first. An envelope with no virtual systems, or with
      // only null preferences, falls back to the provider's default.
      final Collection<VirtualSystemElement> vsElements =
         EnvelopeUtils.getVirtualSystemElements(envelope);
      final Collection<HardwareVersion> hardwareVersions =
         new ArrayList<HardwareVersion>();
      // Issues reported while looking up the provider go to the shared NullIssuesCallback
      // instance.
      final IssuesCallback callback =
         NullIssuesCallback.getInstance();
      final HardwareVersionProvider versionProvider =
         hwVersionLookup.getVersionProvider(targetInfo, callback);
      for (VirtualSystemElement vsElement : vsElements) {
         final HardwareVersion hwVersion =
            HardwareSectionSelector.getPreferredHardwareVersion(vsElement, versionProvider);
         if (hwVersion != null) {
            hardwareVersions.add(hwVersion);
         }
      }
      if (hardwareVersions.size() > 0) {
         final HardwareVersion oldest =
            Collections.min(hardwareVersions, HardwareVersionComparator.getInstance());
         logger.trace("Virtual systems require versions {0}, will pick {1}",
               hardwareVersions, oldest);
         return oldest;
      } else {
         final HardwareVersion defaultVersion =
            versionProvider.getDefaultVersion();
         logger.trace("No hardware version specifications, defaulting to {0}",
               defaultVersion);
         return defaultVersion;
      }
   }

   /**
    * Get VirtualMachineConfigOption for the given host and compute resource
    * @return Next phase
    */
   private Phase getConfigOption() {
      final HardwareVersion hardwareVersion;
      // When no supported hardware version can be chosen, the activity finishes with that
      // exception and no config option request is made.
      try {
         hardwareVersion = getHardwareVersion();
      } catch (NoSupportedVersionsException e) {
         logger.error(e, "No supported hardware version", new Object[0]);
         return finish(e);
      }
      final String vmHardwareVersion;
      // A null version is passed on as a null name rather than failing here.
      if (hardwareVersion != null) {
         vmHardwareVersion = hardwareVersion.getName();
      } else {
         vmHardwareVersion = null;
      }
      logger.trace("Requesting config option for {0} host {1} HW {2}...", crMoref, hostMoref, vmHardwareVersion);
      final GetEnvironmentBrowserConfigOptionActivity activity =
            new GetEnvironmentBrowserConfigOptionActivity(crMoref, hostMoref, vmHardwareVersion);
      // The request runs asynchronously, so the future must be registered before this phase
      // returns; otherwise the next phase could not fetch it by name.
      final ListenableFuture<ConfigOption> future = executor.submit(activity);
      registerFuture(GET_CONFIG_OPTION_FUTURE_NAME, future);
      logger.trace("Requested config option for {0} host {1} HW {2}", crMoref, hostMoref, vmHardwareVersion);
      return PHASES.phaseGetConfigOptionResult();
   }

   public Phase phaseGetConfigOptionResult() {
      logger.trace("Get config option...");
      final ConfigOption configOption;
      try {
         // Fetches the result of the future registered in getConfigOption; a failure inside that
         // activity surfaces as ExecutionException.
         configOption = (ConfigOption)getFutureResult(GET_CONFIG_OPTION_FUTURE_NAME);
      } catch (final ExecutionException e) {
         // A NotFound cause is logged and treated as no supported types, so the activity completes
         // with an empty list instead of failing. Any other cause finishes the activity with the
         // execution error.
         if(e.getCause() instanceof NotFound) {
            logger.error(e.getCause(), "Error getting config option for {0} host {1}", new Object[] {crMoref, hostMoref});
            return finish(Collections.emptyList());
         } else {
            return finishExecutionException(e, "Error getting config option for {0} host {1}", crMoref, hostMoref);
         }
      }
      logger.trace("Got config option");

      return determineSupported(configOption);
   }

   private Phase determineSupported(final ConfigOption configOption) {
      // The list always starts with thick, followed by thin and eagerZeroedThick when the host's
      // FlatVer2 backing supports them.
      final List<DiskProvisioningType> types =
         DiskProvisioningTypesHelper.getDiskProvisioningTypes(configOption);

      return finish(types);
   }
}
