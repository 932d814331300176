/*
 * Gathers, for one host of a compute resource, the virtual machine config options of each hardware
 * version that host's environment browser offers, and caches them under the host's build. The work
 * runs as a chain of phases. Each request step borrows a VIM handle, starts an asynchronous call
 * bound to a named future, closes the handle and returns the matching result phase. That result
 * phase reads the answer back by the same future name. The order is environment browser, then
 * config option descriptors, then one config option per version, then an ESXCapability stored for
 * the build. State passes between phases through ebMoref and the constructor fields; a compute
 * resource with no environment browser ends the chain early with nothing cached.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.ovf.hardware.config.HardwareConfiguration;
import com.vmware.ovfs.OvfAssumptions;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.diagnostic.ActivityDiagnosticsUtil;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.VirtualHardwareOption;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.Unit;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.NamedFuture;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimActivityAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Transient;

import lombok.SneakyThrows;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class PrefetchForHostActivity extends SimpleActivity<Void> {
   private static final Logger logger = LoggerHelper.getLogger(PrefetchForHostActivity.class);
   private static final DiagnosticsLogger diagnosticsLogger = ActivityDiagnosticsUtil.getDiagnosticsLogger(PrefetchForHostActivity.class);
   /**
    * Calling a method through PHASES names the next phase to run rather than running it now; the
    * public phase methods reached this way read results that earlier steps requested.
    */
   private static final PrefetchForHostActivity PHASES = Phases.of(PrefetchForHostActivity.class);
   /**
    * These future names are repeated as literals in the methods below; a request and its later
    * result lookup must use the same string or the result stub cannot find the answer.
    */
   private static final String ENVIRONMENT_BROWSER_FUTURE = "getEnvironmentBrowser";
   private static final String QUERY_CONFIG_OPTION_DESC_FUTURE = "queryConfigOptionDescriptor";
   private static final String QUERY_CONFIG_OPTION_FUTURE_PREFIX = "queryConfigOption-";
   /**
    * Diagnostics counter key, bumped once for each run that finds no environment browser.
    */
   private static final String NO_ENVIRONMENT_BROWSER_COUNT_KEY = "noEnvironmentBrowser";
   /**
    * Build identifier used as the cache key for both the per-version config options and the final
    * ESXCapability.
    */
   private String build;
   /**
    * Host whose config options are queried; it is passed to each queryConfigOption call and to
    * every hardware config built.
    */
   private ManagedObjectReference hostMoref;
   private ManagedObjectReference crMoref;
   @Autowired
   private VcVimHandleFactory vimHandleFactory;
   /**
    * Bound to this activity: createStub issues calls whose results land in named futures, and
    * getResultStub later returns those results when the same call is made on it.
    */
   @Transient
   private final VimActivityAdapter vimActivityAdapter = new VimActivityAdapter(this);
   @Autowired
   private HardwareConfigCache configCache;
   /**
    * Set from the first result phase and read by every later phase; it stays null when the run
    * finishes early.
    */
   private ManagedObjectReference ebMoref;

   /**
    * Creates a new activity with a fresh handle and entity id; the three arguments drive every
    * later query and cache key.
    */
   public PrefetchForHostActivity(String build, ManagedObjectReference hostMoref, ManagedObjectReference crMoref) {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.build = build;
      this.hostMoref = hostMoref;
      this.crMoref = crMoref;
   }

   /**
    * Leaves build, host and compute resource unset, so the phases would run with null values until
    * those fields are filled in.
    */
   public PrefetchForHostActivity() {
   }

   public Phase phaseBegin() {
      return this.getEnvironmentBrowser();
   }

   @SneakyThrows
   private Phase getEnvironmentBrowser() {
      logger.trace("Requesting environment browser for {0}...", this.crMoref);

      // Each phase borrows its own handle and closes it in finally. If the body threw and close
      // also fails, the close failure is attached as suppressed so the original error is the one
      // that propagates.
      VcVimHandle vimHandle = this.vimHandleFactory.borrow();
      Throwable primaryFailure = null;

      try {
         ComputeResource computeResource = this.vimActivityAdapter.createStub(ComputeResource.class, this.crMoref, vimHandle);
         NamedFuture<ManagedObjectReference> environmentBrowserFuture = new NamedFuture("getEnvironmentBrowser");
         // This only starts the call; the moref is read in phaseGetEnvironmentBrowserResult
         // through the future named here.
         computeResource.getEnvironmentBrowser(environmentBrowserFuture);
      } catch (Throwable failure) {
         primaryFailure = failure;
         throw failure;
      } finally {
         if (vimHandle != null) {
            if (primaryFailure != null) {
               try {
                  vimHandle.close();
               } catch (Throwable closeFailure) {
                  primaryFailure.addSuppressed(closeFailure);
               }
            } else {
               vimHandle.close();
            }
         }

      }

      logger.trace("Requested environment browser for {0}", this.crMoref);
      return PHASES.phaseGetEnvironmentBrowserResult();
   }

   @SneakyThrows
   public Phase phaseGetEnvironmentBrowserResult() {
      VcVimHandle vimHandle = this.vimHandleFactory.borrow();
      Throwable primaryFailure = null;

      try {
         logger.trace("Get environment browser for {0}...", this.crMoref);
         // The stub replays the getEnvironmentBrowser call against the completed future instead of
         // contacting the server again.
         ComputeResource computeResource = this.vimActivityAdapter.getResultStub(ComputeResource.class, "getEnvironmentBrowser");
         this.ebMoref = computeResource.getEnvironmentBrowser();
         // A null browser is treated as a compute resource with no hosts: the assumption is
         // checked, the counter is bumped and the activity finishes without writing to the cache.
         if (this.ebMoref == null) {
            OvfAssumptions.assertNoEnvironmentBrowserMeansNoHostsInCluster();
            logger.debug("Failed to get environment browser for {0}", this.crMoref);
            diagnosticsLogger.increment("noEnvironmentBrowser", Unit.COUNTER);
            // The finally block still closes the handle on this early return.
            Phase finishPhase = this.finish();
            return finishPhase;
         }

         logger.trace("Got environment browser for {0}: {1}", this.crMoref, this.ebMoref);
      } catch (Throwable failure) {
         primaryFailure = failure;
         throw failure;
      } finally {
         if (vimHandle != null) {
            if (primaryFailure != null) {
               try {
                  vimHandle.close();
               } catch (Throwable closeFailure) {
                  primaryFailure.addSuppressed(closeFailure);
               }
            } else {
               vimHandle.close();
            }
         }

      }

      // Called directly rather than through PHASES because it only issues the next request; its
      // own result is read in a later phase.
      return this.queryConfigOptionDescriptors();
   }

   @SneakyThrows
   private Phase queryConfigOptionDescriptors() {
      VcVimHandle vimHandle = this.vimHandleFactory.borrow();
      Throwable primaryFailure = null;

      try {
         logger.trace("Requesting config option descriptors for {0}...", this.ebMoref);
         EnvironmentBrowser environmentBrowser = this.vimActivityAdapter.createStub(EnvironmentBrowser.class, this.ebMoref, vimHandle);
         NamedFuture<ConfigOptionDescriptor[]> optionDescFuture = new NamedFuture("queryConfigOptionDescriptor");
         environmentBrowser.queryConfigOptionDescriptor(optionDescFuture);
         logger.trace("Requested config option descriptors for {0}", this.ebMoref);
      } catch (Throwable failure) {
         primaryFailure = failure;
         throw failure;
      } finally {
         if (vimHandle != null) {
            if (primaryFailure != null) {
               try {
                  vimHandle.close();
               } catch (Throwable closeFailure) {
                  primaryFailure.addSuppressed(closeFailure);
               }
            } else {
               vimHandle.close();
            }
         }

      }

      return PHASES.phaseGetQueryConfigOptionDescriptorsResult();
   }

   @SneakyThrows
   public Phase phaseGetQueryConfigOptionDescriptorsResult() {
      VcVimHandle vimHandle = this.vimHandleFactory.borrow();
      Throwable primaryFailure = null;

      Collection<String> versions;
      try {
         EnvironmentBrowser environmentBrowser = this.vimActivityAdapter.getResultStub(EnvironmentBrowser.class, "queryConfigOptionDescriptor");
         logger.trace("Get config option descriptors for {0}...", this.ebMoref);
         // Each descriptor key is a hardware version string that is later passed back to
         // queryConfigOption.
         ConfigOptionDescriptor[] optionDescriptors = environmentBrowser.queryConfigOptionDescriptor();
         // Versions keep the descriptor order, so requests and result reads below walk them in the
         // same sequence.
         versions = new ArrayList<>(optionDescriptors.length);

         for (ConfigOptionDescriptor optionDesc : optionDescriptors) {
            String vmxVersion = optionDesc.getKey();
            versions.add(vmxVersion);
         }

         logger.trace("Got config option descriptors for {0} - versions: {1}", this.ebMoref, versions);
      } catch (Throwable failure) {
         primaryFailure = failure;
         throw failure;
      } finally {
         if (vimHandle != null) {
            if (primaryFailure != null) {
               try {
                  vimHandle.close();
               } catch (Throwable closeFailure) {
                  primaryFailure.addSuppressed(closeFailure);
               }
            } else {
               vimHandle.close();
            }
         }

      }

      // The collected versions are handed on as an argument, since the result phase needs the same
      // list to rebuild each future name.
      return this.queryConfigOptions(versions);
   }

   /**
    * Gives each version its own future name, for example version "vmx-13" becomes
    * "queryConfigOption-vmx-13". Two equal keys would share one name.
    */
   private static String getQueryConfigOptionFutureName(String vmxVersion) {
      return "queryConfigOption-" + vmxVersion;
   }

   @SneakyThrows
   private Phase queryConfigOptions(Collection<String> versions) {
      VcVimHandle vimHandle = this.vimHandleFactory.borrow();
      Throwable primaryFailure = null;

      try {
         // One stub carries all the requests; each call is told apart only by its future name.
         EnvironmentBrowser environmentBrowser = this.vimActivityAdapter.createStub(EnvironmentBrowser.class, this.ebMoref, vimHandle);
         logger.trace("Requesting config options for {0} for versions {1}...", this.ebMoref, versions);

         for (String vmxVersion : versions) {
            logger.trace("Request config options for {0} for version {1}...", this.ebMoref, vmxVersion);
            String optionFutureName = getQueryConfigOptionFutureName(vmxVersion);
            NamedFuture<ConfigOption> optionFuture = new NamedFuture(optionFutureName);
            // Passing the host moref asks for the options as they apply to that host rather than
            // to the whole compute resource.
            environmentBrowser.queryConfigOption(vmxVersion, this.hostMoref, optionFuture);
            logger.trace("Requested config options for {0} for version {1}", this.ebMoref, vmxVersion);
         }

         logger.trace("Requested config options for {0} for versions {1}", this.ebMoref, versions);
      } catch (Throwable failure) {
         primaryFailure = failure;
         throw failure;
      } finally {
         if (vimHandle != null) {
            if (primaryFailure != null) {
               try {
                  vimHandle.close();
               } catch (Throwable closeFailure) {
                  primaryFailure.addSuppressed(closeFailure);
               }
            } else {
               vimHandle.close();
            }
         }

      }

      // Only the version list is passed on; the results are found again by future name in
      // phaseGetQueryConfigOptionsResult.
      return PHASES.phaseGetQueryConfigOptionsResult(versions);
   }

   @SneakyThrows
   public Phase phaseGetQueryConfigOptionsResult(Collection<String> versions) {
      logger.trace("Get config options for {0}...", this.crMoref);
      // Sized for every version, though versions rejected below add no entry.
      Collection<VMXCapability> vmxCapabilities = new ArrayList<>(versions.size());

      VcVimHandle vimHandle = this.vimHandleFactory.borrow();
      Throwable primaryFailure = null;

      try {
         for (String vmxVersion : versions) {
            logger.trace("Get config option for {0} on {1}...", this.crMoref, vmxVersion);
            String optionFutureName = getQueryConfigOptionFutureName(vmxVersion);
            // A fresh result stub per version, keyed by that version's future name, so each answer
            // is read from its own future.
            EnvironmentBrowser environmentBrowser = this.vimActivityAdapter.getResultStub(EnvironmentBrowser.class, optionFutureName);

            ConfigOption configOption;
            try {
               // A version rejected with InvalidArgument gets no cache entry and no VMXCapability,
               // and the loop moves on to the next version.
               configOption = environmentBrowser.queryConfigOption(vmxVersion, this.hostMoref);
            } catch (InvalidArgument invalidArgument) {
               // versions rejected by the query are skipped
               continue;
            }

            logger.trace("Got config option for {0} on {1}: {2}", this.crMoref, vmxVersion, configOption);
            if (configOption != null && !ArrayUtils.isEmpty(configOption.getGuestOSDescriptor())) {
               // drop the CPU feature masks of all guest OS descriptors before caching
               for (GuestOsDescriptor guestOsDesc : configOption.getGuestOSDescriptor()) {
                  guestOsDesc.setCpuFeatureMask(null);
               }
            }

            // The option is cached even when it is null or has no guest descriptors; in that case
            // asHardwareConfigs returns an empty map and the version is still listed.
            this.configCache.putConfigOption(this.build, vmxVersion, configOption);
            Map<String, HardwareConfiguration> osToHardwareConfig = this.asHardwareConfigs(configOption);
            // Pairs the version with its guest-OS-to-hardware map; this is the unit collected into
            // the build's ESXCapability.
            VMXCapability vmxCapability = new VMXCapability(vmxVersion, osToHardwareConfig);
            vmxCapabilities.add(vmxCapability);
         }
      } catch (Throwable failure) {
         primaryFailure = failure;
         throw failure;
      } finally {
         if (vimHandle != null) {
            if (primaryFailure != null) {
               try {
                  vimHandle.close();
               } catch (Throwable closeFailure) {
                  primaryFailure.addSuppressed(closeFailure);
               }
            } else {
               vimHandle.close();
            }
         }

      }

      logger.trace("Got capabilities for {0}: {1}", this.crMoref, vmxCapabilities);
      // Built only after every version has been read; a failure inside the loop leaves the build
      // without a capability entry, though config options cached before the failure remain.
      ESXCapability esxCapability = new ESXCapability(this.build, vmxCapabilities);
      this.configCache.putForESXBuild(this.build, esxCapability);
      // Ends the activity after the capability is stored; no further phase follows.
      return this.finish();
   }

   /**
    * Maps each guest OS id to a hardware config that wraps the shared hardware options, that guest
    * descriptor and both morefs. With two descriptors there are two entries sharing one hardOpts
    * object. A repeated id overwrites the earlier entry. A null option or an empty descriptor list
    * yields an empty map.
    */
   private Map<String, HardwareConfiguration> asHardwareConfigs(ConfigOption config) {
      if (config == null || ArrayUtils.isEmpty(config.getGuestOSDescriptor())) {
         return new HashMap<>();
      }
      VirtualHardwareOption hardOpts = config.getHardwareOptions();
      GuestOsDescriptor[] guestDescriptors = config.getGuestOSDescriptor();
      Map<String, HardwareConfiguration> result = new HashMap<>(guestDescriptors.length);

      for (GuestOsDescriptor guestDescriptor : guestDescriptors) {
         String osId = guestDescriptor.getId();
         ConfigOptionAsHardwareConfig configOptionAsHardwareConfig = new ConfigOptionAsHardwareConfig(hardOpts, guestDescriptor, this.hostMoref, this.crMoref);
         result.put(osId, configOptionAsHardwareConfig);
      }

      return result;
   }
}
