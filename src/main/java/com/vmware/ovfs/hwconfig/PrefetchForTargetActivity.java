package com.vmware.ovfs.hwconfig;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.diagnostic.ActivityDiagnosticsUtil;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.Unit;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.NamedFuture;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimActivityAdapter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.persistence.Transient;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Ensures the hardware config cache holds the resource-pool-to-compute-resource mapping and the
 * compute-resource host list for the target, then prefetches the hosts in a sub-activity. Each
 * vSphere call is issued in one step and its result is read in the next public phase through a
 * named future.
 */
@TransientActivity
public class PrefetchForTargetActivity extends SimpleActivity<Void> {
   private static final Logger logger = LoggerHelper
                                        .getLogger(PrefetchForTargetActivity.class);

   private static final DiagnosticsLogger diagnosticLogger = ActivityDiagnosticsUtil
                                                   .getDiagnosticsLogger(PrefetchForTargetActivity.class);

   /**
    * Calls on PHASES are returned as the next Phase, with their arguments, rather than being run
    * inline.
    */
   private static final PrefetchForTargetActivity PHASES
         = Phases.of(PrefetchForTargetActivity.class);

   /**
    * Each future name is used twice, once when the request is issued and once when its result is
    * read, so both sides must use the same constant.
    */
   private static final String RESOURCE_POOL_OWNER_FUTURE = "getRpOwner";
   private static final String PREFETCH_FOR_HOSTS_FUTURE = "prefetchForHosts";
   /**
    * Combined with a compute-resource id to give each request its own future name.
    */
   private static final String HOSTS_FUTURE_PREFIX = "getHosts-";

  private static final String BEGIN_COUNT_KEY = "begin";
  private static final String ERROR_COUNT_KEY = "error";
  private static final String FINISH_COUNT_KEY = "finish";

   private TargetInfo targetInfo;

   @Autowired
   private HardwareConfigCache configCache;

   @Autowired
   private VcVimHandleFactory vimHandleFactory;

   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Not persisted with the activity state; a fresh adapter is built with each instance.
    */
   @Transient
   private final VimActivityAdapter vimActivityAdapter = new VimActivityAdapter(this);


   public PrefetchForTargetActivity(String handle, TargetInfo targetInfo) {
      super(handle, ActivityUtils.newEntityId().toString());
      this.targetInfo = targetInfo;
   }

   public PrefetchForTargetActivity() {
   }

   /**
    * Start according to the target type.
    *
    * @return phase to go to next
    */
  public Phase phaseBegin() {
    // Counted before dispatch, so a start is recorded even when the target type is rejected below.
    diagnosticLogger.increment(BEGIN_COUNT_KEY, Unit.COUNTER);
      TargetInfo.Type targetType = targetInfo.getType();
      switch (targetType) {
         case RP:
            // An RP target that names a host takes the host path; without one, every host under
            // the RP is covered.
            if (!isSpecificHost()) {
               return ensureHasForResourcePool();
            } else {
               return ensureHasForHost();
            }

         case PROBE:
            /* Nothing to prefetch for PROBE targets, returning finish */
            return finish();

         // Only RP and PROBE targets are handled; any other type fails the activity here.
         default:
            throw new AssertionError("Unexpected target type: " +  targetType);
      }
   }

   /**
    * True only when the target carries a non-null host system id.
    */
   private boolean isSpecificHost() {
      // An RP target without `hostSystemId` means that we should lookup for hosts under corresponding RP.
      if (targetInfo.getHostSystemId() != null) {
         return true;
      }
      return false;
   }

   /**
    * Ensure contains the data for the targets resource-pool. If not contained, will fetch and save
    *
    * @return phase to go to next
    */
   private Phase ensureHasForResourcePool() {
      URI rpUri = targetInfo.getTargetId();
      logger.trace("Checking if RP {0} is up-to-date...", rpUri);
      String rpId = IdUtils.toVapiId(rpUri);
      // When the RP entry is current, the owner lookup is skipped and the check moves on to the
      // compute resource.
      if (configCache.hasUpToDateForResourcePool(rpId)) {
         logger.trace("RP {0} is up-to-date", rpUri);
         return ensureHasForComputeResources();
      }
      logger.debug("RP {0} is not up-to-date, will prefetch", rpUri);

      ManagedObjectReference rpMoref = IdUtils.getMoRef(rpUri);
      return prefetchForResourcePool(rpMoref);
   }

   private Phase prefetchForResourcePool(ManagedObjectReference rpMoref) {
      // The request is only issued here; the owner is read in phaseGetResourcePoolOwner under
      // RESOURCE_POOL_OWNER_FUTURE.
      getResourcePoolOwner(rpMoref);
      return PHASES.phaseGetResourcePoolOwner(rpMoref);
   }

  @SneakyThrows
  private void getResourcePoolOwner(ManagedObjectReference rpMoref) {
    logger.trace("Requesting owner of RP {0}...", rpMoref);
    // The handle is held only while the call is issued and is closed by try-with-resources.
    try (VcVimHandle handle = vimHandleFactory.borrow()) {

      NamedFuture<ManagedObjectReference> f = new NamedFuture<>(RESOURCE_POOL_OWNER_FUTURE);
      ResourcePool resourcePool = vimActivityAdapter.createStub(
            ResourcePool.class, rpMoref, handle);
      resourcePool.getOwner(f);
    }
    logger.trace("Requested owner of RP {0}", rpMoref);
  }

   /**
    * get the rp owner.
    *
    * @param rpMoref rp moref to look owner of
    * @return phase to go to next
    */
   @SneakyThrows
   public Phase phaseGetResourcePoolOwner(ManagedObjectReference rpMoref) {
      logger.trace("Get owner of RP {0}...", rpMoref);
      ManagedObjectReference crMoref;
      try (VcVimHandle handle = vimHandleFactory.borrow() ) {

      ResourcePool resourcePool = vimActivityAdapter
            .getResultStub(ResourcePool.class, RESOURCE_POOL_OWNER_FUTURE);
       // Reads the result of the getOwner request issued in the previous phase, not a new call.
       crMoref = resourcePool.getOwner();
    }
      logger.trace("Got owner of RP {0}: {1}", rpMoref, crMoref);
      return putComputeResourceForResourcePool(rpMoref, crMoref);
   }

   /**
    * put rp and cr into cache.
    *
    * @param rpMoref rp moref to look owner of
    * @param crMoref cr moref of owner of the rp
    * @return phase to go to next
    */
   private Phase putComputeResourceForResourcePool(ManagedObjectReference rpMoref,
                                                    ManagedObjectReference crMoref) {
      String rpId = IdUtils.toVapiId(rpMoref);
      String crId = IdUtils.toVapiId(crMoref);
      logger.trace("Recording RP to compute-resource mapping {0} -> {1}...", rpId, crId);
      // getCrIds depends on this mapping being stored for the target's RP.
      configCache.putComputeResourceForResourcePool(rpId, crId);
      logger.trace("Recorded RP to compute-resource mapping {0} -> {1}", rpId, crId);
      return ensureHasForComputeResources();
   }

   /**
    * have/get host for cluster.
    *
    * @return phase to go to next
    */
   private Phase ensureHasForHost() {
      URI rpUri = targetInfo.getTargetId();
      String rpId = IdUtils.toVapiId(rpUri);
      // Check the state of the cache to see which phase we're currently in
      // Phase 1: check rp
      if (!configCache.hasUpToDateForResourcePool(rpId)) {
         return ensureHasForResourcePool();
      }
      // Phase 2: check cr
      String crId = configCache.getComputeResourceForResourcePool(rpId);
      if (!configCache.hasUpToDateForComputeResource(crId)) {
         return ensureHasForComputeResources();
      }
      // Phase 3: check host is in cr
      String hostSystemId = targetInfo.getHostSystemId();
      Collection<String> crHostIds = configCache.getHostsForComputeResource(crId);
      assert crHostIds != null : "Expected hosts for " + crId;
      // If the host is missing from the cached list, the compute resource's hosts are fetched
      // again even though the entry counts as up to date.
      if (!crHostIds.contains(hostSystemId)) {
         // Make sure we enqueue a fetch to get the new host info
         Collection<String> missingCrIds = Collections.singleton(crId);
         return prefetchForComputeResources(missingCrIds);
      }
      // Phase 4: everything ready for host go ahead and fetch it
      return ensureHasForHosts();
   }


   /**
    * get cr id from targetinfo.
    *
    * @return collection of cr ids in string form
    */
   private Collection<String> getCrIds() {
      // Only RP targets are resolved, and the result always holds exactly one compute resource.
      // The RP mapping must already be cached; the assert only applies when assertions are
      // enabled.
      TargetInfo.Type type = targetInfo.getType();
      switch (type) {
         case RP:
            String rpId = IdUtils.toVapiId(targetInfo.getTargetId());
            String crId = configCache.getComputeResourceForResourcePool(rpId);
            assert crId != null : "Expected to know compute resource for RP " + rpId;
            Collection<String> crIds = Collections.singleton(crId);
            return crIds;

         default:
            throw new AssertionError("Unexpected type " + type);
      }
   }

   /**
    * have/get cr for cluster.
    *
    * @return phase to go to next
    */
   private Phase ensureHasForComputeResources() {
      Collection<String> crIds = getCrIds();
      Collection<String> missingCrIds = new ArrayList<String>();
      logger.trace("Checking if compute resources {0} are up to date...", crIds);
      for (String crId : crIds) {
         if (!configCache.hasUpToDateForComputeResource(crId)) {
            missingCrIds.add(crId);
         }
      }

      // Only stale compute resources are fetched; when none are stale, the flow goes straight to
      // the host prefetch.
      if (missingCrIds.size() > 0) {
         logger.debug("Compute resources {0} are not up to date, will fetch", missingCrIds);
         return prefetchForComputeResources(missingCrIds);
      } else {
         logger.trace("All compute resources {0} are up to date", crIds);
         return ensureHasForHosts();
      }

   }

   /**
    * future name for cr id.
    *
    * @param crId cr id
    * @return name in string form
    */
   private static String getHostsFutureName(String crId) {
      return HOSTS_FUTURE_PREFIX + crId;
   }

   /**
    * Request the hosts of the given compute resources.
    *
    * @param missingCrIds cr ids
    * @return phase to go to next
    */
   @SneakyThrows
   private Phase prefetchForComputeResources(Collection<String> missingCrIds) {
      logger.trace("Requesting hosts for crs {0}...", missingCrIds);

      try (VcVimHandle handle = vimHandleFactory.borrow() ) {
         for (String crId : missingCrIds) {
            logger.trace("Requesting hosts for cr {0}...", crId);
            ManagedObjectReference crMoref = IdUtils.getMoRef(crId);
            ComputeResource cr = vimActivityAdapter.createStub(ComputeResource.class, crMoref, handle);

            // One future per compute resource, for example "getHosts-" followed by the
            // compute-resource id.
            String futureName = getHostsFutureName(crId);
            NamedFuture<ManagedObjectReference[]> f = new NamedFuture<>(futureName);
            cr.getHost(f);
            logger.trace("Requested hosts for cr {0}", crId);
         }
      }
      logger.trace("Requested hosts for crs {0}", missingCrIds);
      // The same ids are passed on so the next phase reads back exactly the future names created
      // here.
      return PHASES.phaseGetHostsResult(missingCrIds);
   }

   /**
    * Get the result of the hosts from each compute resources.
    *
    * @param missingCrIds cr ids
    * @return phase to go to next
    */
   @SneakyThrows
   public Phase phaseGetHostsResult(Collection<String> missingCrIds) {
      logger.trace("Get hosts for crs {0}...", missingCrIds);
      CrHostsMap crToHosts = new CrHostsMap();
      try (VcVimHandle handle = vimHandleFactory.borrow() ) {
         for (String crId : missingCrIds) {
            logger.trace("Get hosts for cf {0}...", crId);
            String futureName = getHostsFutureName(crId);
            ComputeResource cr = vimActivityAdapter.getResultStub(ComputeResource.class, futureName);
            // A null host array would make Arrays.asList throw, and the fixed-size list it returns
            // cannot be added to.
            ManagedObjectReference[] hostMorefs = cr.getHost();
            ManagedObjectReference crMoref = IdUtils.getMoRef(crId);
            Collection<ManagedObjectReference> hostCollection = Arrays.asList(hostMorefs);

            crToHosts.put(crMoref, hostCollection);
            logger.trace("Got hosts for cf {0}: {1}", crMoref, hostCollection);
         }
      }
      logger.trace("Got hosts for crs: {0}", crToHosts);
      return putHostsForComputeResource(crToHosts);
   }

   /**
    * Put compute resource hosts map into cache.
    *
    * @param crToHosts map to loop through
    * @return phase to go to next
    */
   private Phase putHostsForComputeResource(CrHostsMap crToHosts) {
      logger.trace("Recording compute-resource to hosts mapping {0}...", crToHosts);
      for (Map.Entry<ManagedObjectReference, Collection<ManagedObjectReference>> entry
            : crToHosts.entrySet()) {
         ManagedObjectReference crMoref = entry.getKey();
         Collection<ManagedObjectReference> hostMorefs = entry.getValue();
         logger.trace("Recording cr {0} to hosts {1}...", crMoref, hostMorefs);
         String crId = IdUtils.toVapiId(crMoref);
         Collection<String> hostIds = IdUtils.morefToVapiIds(hostMorefs);
         // Replaces the stored host list for this compute resource with the freshly fetched one.
         configCache.putHostsForComputeResource(crId, hostIds);
         logger.trace("Recorded cr {0} to hosts {1}", crMoref, hostMorefs);
      }
      logger.trace("Recorded compute-resource to hosts mapping {0}", crToHosts);
      return ensureHasForHosts();

   }

   /**
    * Ensure has for hosts handling. Ask for prefetching for the hosts and go to {@link #phaseEnsuredForHosts(CrHostsMap)}
    *
    * @return next phase
    */
   private Phase ensureHasForHosts() {
      // Built from the cache rather than from a fetch, so it covers every compute resource of the
      // target, whether or not it was just refetched.
      CrHostsMap crToHosts = new CrHostsMap();
      Collection<String> crIds = getCrIds();
      for (String crId : crIds) {
         Collection<String> hostIds = configCache.getHostsForComputeResource(crId);
         assert hostIds != null : "Did not know hosts for " + crId;
         ManagedObjectReference crMoref = IdUtils.getMoRef(crId);
         Collection<ManagedObjectReference> hostMorefs = IdUtils.vapiIdToMorefs(hostIds);
         crToHosts.put(crMoref, hostMorefs);
      }
      logger.trace("Request prefetching for hosts {0}...", crToHosts);

      // Prefetch for the hosts in a sub-activity
      PrefetchForHostsActivity activity = new PrefetchForHostsActivity(crToHosts);
      // The sub-activity's future is registered under PREFETCH_FOR_HOSTS_FUTURE so
      // phaseEnsuredForHosts can collect its outcome.
      ListenableFuture<Void> future = executor.submit(activity);
      registerFuture(PREFETCH_FOR_HOSTS_FUTURE, future);
      logger.trace("Requested prefetching for hosts {0}", crToHosts);
      return PHASES.phaseEnsuredForHosts(crToHosts);
   }

   /**
    * Final stage of prefetching for the hosts. Check the response and go to finished.
    *
    * @param crToHosts compute resource to hosts mapping that was prefetched
    * @return phase that we're now finished.
    */
   public Phase phaseEnsuredForHosts(CrHostsMap crToHosts) {
      logger.trace("Check result for prefetching for hosts {0}...", crToHosts);
      try {
         // The value is ignored and only failure matters: an ExecutionException ends the activity
         // with an error, while other exceptions propagate.
         getFutureResult(PREFETCH_FOR_HOSTS_FUTURE);
      } catch (ExecutionException e) {
         return finishExecutionException(e, "Error prefetching for hosts");
      }

      logger.trace("Prefetching went fine for hosts {0}", crToHosts);
      return finish();
   }

    /**
    * Track the errors counter and finish with error.
    * @param error the error to finish with
    * @return final phase finished.
    */
  @Override
  public Phase finish(Throwable error) {
    // Error finishes and normal finishes are counted under separate keys.
    diagnosticLogger.increment(ERROR_COUNT_KEY, Unit.COUNTER);
    return super.finish(error);
  }

  /**
   * Track the simple finished counter and finish.
   * @return final phase finished.
   */
  @Override
  public Phase finish() {
    diagnosticLogger.increment(FINISH_COUNT_KEY, Unit.COUNTER);
    return super.finish();
  }
}
