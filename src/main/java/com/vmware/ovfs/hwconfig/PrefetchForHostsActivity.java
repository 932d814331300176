/*
 * Ensures the hardware-config cache holds an up-to-date config for the ESX build of every host in
 * crToHosts, as a chain of phases. It first finds hosts the cache has no up-to-date entry for,
 * reads their build property through one submitted attribute-fetch activity, and records each
 * build. Then, for each distinct build without an up-to-date config, it either starts a
 * single-host prefetch or, when the shared CurrentPrefetches registry shows another activity owns
 * that build, waits for it. Results of submitted activities pass between phases as futures
 * registered under string names.
 */
package com.vmware.ovfs.hwconfig;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovfs.activities.GetSingleAttributeValueActivity;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimActivityAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.persistence.Transient;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Transient activity which prefetches hardware configs for the ESX builds of
 * the given hosts.
 */
@TransientActivity
public class PrefetchForHostsActivity extends SimpleActivity<Void> {
   private static final Logger logger = LoggerHelper.getLogger(PrefetchForHostsActivity.class);
   /**
    * Calls through this object return a Phase naming the next phase method and its arguments,
    * rather than running that method now.
    */
   private static final PrefetchForHostsActivity PHASES = Phases
         .of(PrefetchForHostsActivity.class);

   private static final String BUILD_PROPERTY = "summary.config.product.build";
   /**
    * Key under which prefetchForHosts registers the build-fetch future and
    * phaseGetHostBuildResults reads it back; both sides must use the same name.
    */
   private static final String GET_HOST_BUILD_FUTURE = "getHostBuildResult";

   /**
    * Pause between rechecks of builds that other activities are prefetching.
    */
   private static final long WAIT_FOR_CONCURRENT_PREFETCHES_DELAY_MS = 2000L;
   /**
    * Each build's prefetch future is registered under this prefix plus the build string, so build
    * "123" uses "getESXCapabilities-123" and futures for different builds do not clash.
    */
   private static final String ESX_CAPABILITIES_FUTURE_PREFIX = "getESXCapabilities-";

   @Autowired
   private HardwareConfigCache configCache;
   @Autowired
   private CurrentPrefetches currentPrefetches;
   @Autowired
   private SimpleActivityExecutor executor;
   /**
    * Excluded from persistence by the annotation and rebuilt with each instance, bound to this
    * activity.
    */
   @Transient
   private final VimActivityAdapter vimActivityAdapter = new VimActivityAdapter(this);

   /**
    * The compute-resources and their hosts we need configs for.
    */
   private CrHostsMap crToHosts;

   public PrefetchForHostsActivity(CrHostsMap crToHosts) {
      // Gives each new activity a fresh handle and entity id.
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.crToHosts = crToHosts;
   }

   /**
    * For de-serialization.
    */
   public PrefetchForHostsActivity() {
   }

   public Phase phaseBegin() {
      return ensureHasForHosts();
   }

   private Phase ensureHasForHosts() {
      logger.trace("Check which hosts are missing configs...");

      // Keyed by host, so a host listed under two compute resources keeps only the last one put.
      final MorefMap missingHostToCr = new MorefMap();
      for (final Map.Entry<ManagedObjectReference, Collection<ManagedObjectReference>> entry : crToHosts
            .entrySet()) {
         final ManagedObjectReference crMoref = entry.getKey();
         final Collection<ManagedObjectReference> hostMorefs = entry.getValue();
         for (final ManagedObjectReference hostMoref : hostMorefs) {
            final String hostId = IdUtils.toVapiId(hostMoref);
            // Only hosts without an up-to-date cache entry get their build property read again.
            if (!configCache.hasUpToDateForHost(hostId)) {
               missingHostToCr.put(hostMoref, crMoref);
            }
         }
      }

      // When every host is current, build checks run in this same phase without any remote read.
      if (missingHostToCr.size() > 0) {
         logger.trace("Hosts {0} are missing configs", missingHostToCr.keySet());
         return prefetchForHosts(missingHostToCr);
      } else {
         logger.trace("No hosts are missing configs");
         return ensureHasForBuilds();
      }
   }

   private Phase prefetchForHosts(MorefMap missingHostToCr) {
      // Reads the build property for all missing hosts in a single submitted activity.
      final GetSingleAttributeValueActivity<String> activity = new GetSingleAttributeValueActivity<>(
            missingHostToCr.keySet(), BUILD_PROPERTY, String.class, true);
      final ListenableFuture<Map<ManagedObjectReference, String>> future = executor
            .submit(activity);
      // Registered so the next phase can collect the map once the executor completes the activity.
      registerFuture(GET_HOST_BUILD_FUTURE, future);
      return PHASES.phaseGetHostBuildResults(missingHostToCr);
   }

   public Phase phaseGetHostBuildResults(MorefMap missingHostToCr) {
      logger.trace("Get build property collector result for {0}...", missingHostToCr.keySet());
      try {
         // A failed fetch surfaces as ExecutionException and ends the activity through
         // finishExecutionException; a host absent from the result gets no build recorded and is
         // later skipped with a warning.
         final Map<ManagedObjectReference, String> buildMap = getFutureResult(GET_HOST_BUILD_FUTURE);
         for (final Map.Entry<ManagedObjectReference, String> entry : buildMap.entrySet()) {
            final ManagedObjectReference hostMoref = entry.getKey();
            final String build = entry.getValue();
            final String hostId = IdUtils.toVapiId(hostMoref);
            configCache.putBuildForHost(hostId, build);
            logger.trace("Recorded build {0} for host {1}", build, hostId);
         }
      } catch (ExecutionException e) {
         return finishExecutionException(e);
      }
      return ensureHasForBuilds();
   }

   private Phase ensureHasForBuilds() {
      logger.trace("Identifying missing builds...");

      // The set removes duplicate builds this activity starts; builds owned by other activities go
      // in the list to be waited on.
      final Set<String> fetchingForBuilds = new HashSet<>();
      final Collection<String> othersFetchingForBuilds = new ArrayList<>();

      for (final Map.Entry<ManagedObjectReference, Collection<ManagedObjectReference>> entry : crToHosts
            .entrySet()) {
         final ManagedObjectReference crMoref = entry.getKey();
         final Collection<ManagedObjectReference> hostMorefs = entry.getValue();
         for (final ManagedObjectReference hostMoref : hostMorefs) {
            final String hostId = IdUtils.toVapiId(hostMoref);
            final String build = configCache.getBuildForHost(hostId);
            // A host with no recorded build is logged and skipped rather than failing the
            // activity.
            if (build == null) {
               logger.warn("Expected to know build for {0}", hostId);
               continue;
            }
            if (configCache.hasUpToDateForESXBuild(build)) {
               // Already have an up-to-date config for this build.
               continue;
            }
            if (fetchingForBuilds.contains(build)) {
               // Already fetching another host with this same build.
               continue;
            }
            // The registry decides ownership: true means this activity must fetch the build and
            // later release it. Example: hosts h1 and h2 both run build B with no config; h1
            // starts the fetch and adds B to the set, so h2 hits the contains check above and is
            // skipped.
            if (currentPrefetches.shouldGetConfigForBuild(build)) {
               // No one else is getting config for this build yet.
               getForESXBuild(build, hostMoref, crMoref);
               fetchingForBuilds.add(build);
            } else {
               logger.debug("Build {0} is already being prefetched", build);
               othersFetchingForBuilds.add(build);
            }
         }
      }
      // Continue when anything was started or must be awaited; otherwise finish at once.
      if (fetchingForBuilds.size() > 0 || othersFetchingForBuilds.size() > 0) {
         logger.debug("The following builds were missing: {0} and others are fetching: {1}",
               fetchingForBuilds, othersFetchingForBuilds);
         return PHASES.phaseGetForESXBuildResult(fetchingForBuilds, othersFetchingForBuilds);
      } else {
         logger.debug("No builds were missing");
         return finish();
      }
   }

   private static String getCapabilityFutureName(String build) {
      return new StringBuilder().append(ESX_CAPABILITIES_FUTURE_PREFIX).append(build).toString();
   }

   private void getForESXBuild(String build, ManagedObjectReference hostMoref,
         ManagedObjectReference crMoref) {
      logger.trace("Requesting build {0} using {1} in {2}...", build, hostMoref, crMoref);
      // The build is fetched through the first host found running it, within that host's compute
      // resource.
      final PrefetchForHostActivity activity = new PrefetchForHostActivity(build, hostMoref,
            crMoref);
      final ListenableFuture<Void> future = executor.submit(activity);
      final String futureName = getCapabilityFutureName(build);
      registerFuture(futureName, future);
      logger.trace("Requested build {0} using {1} in {2}", build, hostMoref, crMoref);
   }

   public Phase phaseGetForESXBuildResult(Collection<String> builds,
         Collection<String> othersFetchingForBuilds) {
      logger.trace("Getting capabilities for builds {0}...", builds);

      for (final String build : builds) {
         logger.trace("Get capability for build {0}...", build);
         final String futureName = getCapabilityFutureName(build);
         try {
            // The Void result is ignored; the call waits for completion and raises any failure.
            getFutureResult(futureName);
         } catch (ExecutionException e) {
            return finishExecutionException(e, "Error getting ESX capabilities for {0}",
                  new Object[] { build });
         }
         // Clears the build from the shared registry, which other waiting activities then read as
         // NOT_FOUND, i.e. finished.
         currentPrefetches.doneGettingConfigForBuild(build);
         logger.trace("Got capabilities for build {0}", build);
      }
      logger.trace("Got capabilities for builds {0}", builds);
      return waitForAlreadyPrefetchingBuilds(othersFetchingForBuilds);
   }

   private Phase waitForAlreadyPrefetchingBuilds(Collection<String> othersFetchingForBuilds) {
      final Collection<String> stillPrefetching = new ArrayList<>(othersFetchingForBuilds.size());
      for (final String build : othersFetchingForBuilds) {
         final TimestampedSet.ActiveState activeState = currentPrefetches
               .getConfigForBuildState(build);
         // ACTIVE keeps the build pending; TIMEDOUT and NOT_FOUND both stop waiting on it without
         // an error; any other value is an AssertionError.
         switch (activeState) {
         case ACTIVE:
            // Still active, so wait for another delay.
            stillPrefetching.add(build);
            break;
         case TIMEDOUT:
            // Gave up waiting on this build.
            logger.debug("Took too long getting config for build {0}", build);
            break;
         case NOT_FOUND:
            // Already finished.
            logger.debug("Done getting configs for build {0}", build);
            break;
         default:
            throw new AssertionError("Unexpected active-state " + activeState);
         }
      }

      if (stillPrefetching.size() > 0) {
         // Schedules another check after the fixed delay instead of blocking.
         return PHASES.phaseWaitForAlreadyPrefetchingBuilds(othersFetchingForBuilds).delayInMs(
               WAIT_FOR_CONCURRENT_PREFETCHES_DELAY_MS);
      } else {
         return finish();
      }
   }

   /**
    * Delayed re-entry point; each run reads the registry states afresh and either schedules itself
    * again or finishes.
    */
   public Phase phaseWaitForAlreadyPrefetchingBuilds(Collection<String> othersFetchingForBuilds) {
      // Keep waiting.
      return waitForAlreadyPrefetchingBuilds(othersFetchingForBuilds);
   }
}
