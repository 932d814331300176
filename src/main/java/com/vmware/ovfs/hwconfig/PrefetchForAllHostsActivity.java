/*
 * Prefetches data for hosts, either across all clusters or only the clusters of one datacenter, as
 * a chain of activity phases. It requests cluster references from the inventory, then asks each
 * cluster for its hosts asynchronously and gathers them into a cluster-to-hosts map. It then
 * submits a PrefetchForHostsActivity and waits on its future. Futures pass between phases by name,
 * so the name used when requesting must match the one used when reading. Begin, finish and error
 * counts go to a diagnostics logger, and empty property collector results lead to delayed retries.
 */
package com.vmware.ovfs.hwconfig;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.diagnostic.ActivityDiagnosticsUtil;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.Unit;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.NamedFuture;
import com.vmware.vsphere.vcde.vspheremgmt.vim.NullRetrieveResultException;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimActivityAdapter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.persistence.Transient;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class PrefetchForAllHostsActivity extends SimpleActivity<Void> {
   private final static Logger logger = LoggerHelper
           .getLogger(PrefetchForAllHostsActivity.class);
   private final static DiagnosticsLogger diagnosticLogger = ActivityDiagnosticsUtil
           .getDiagnosticsLogger(PrefetchForAllHostsActivity.class);

   /**
    * Phase methods move on by returning a call made on this handle rather than by calling each
    * other directly on this instance.
    */
   private static final PrefetchForAllHostsActivity PHASES = Phases
           .of(PrefetchForAllHostsActivity.class);

   /**
    * Names under which futures are registered in one phase and read back in the next; a cluster's
    * host request appends the cluster moref value to HOSTS_FUTURE_PREFIX.
    */
   private static final String ALL_CLUSTERS_FUTURE = "getAllClusters";
   private static final String HOSTS_FUTURE_PREFIX = "getHosts-";
   private static final String PREFETCH_FOR_HOSTS_FUTURE = "prefixForHosts";

   /**
    * Counter keys, incremented in phaseBegin, finish() and finish(Throwable) respectively.
    */
   private static final String BEGIN_COUNT_KEY = "begin";
   private static final String ERROR_COUNT_KEY = "error";
   private static final String FINISH_COUNT_KEY = "finish";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;
   
   @Autowired
   private SimpleActivityExecutor executor;
   
   /**
    * Built with this activity and kept out of persistence; it creates the request stubs in
    * getHosts and the result stubs in phaseGetHostsResult.
    */
   @Transient
   private final VimActivityAdapter vimActivityAdapter =
         new VimActivityAdapter(this);
   
   /**
    * Retry budget for NullRetrieveResultException: starting at 5, it allows five delayed retries,
    * and the sixth such failure ends the activity with an error.
    */
   private int remainingPropertyCollectorAttempts = 5;

   private String dataCenterId;

   /**
    * Leaves dataCenterId null, so phaseGetAllClusters asks for every cluster.
    */
   public PrefetchForAllHostsActivity() {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
   }
   
   public PrefetchForAllHostsActivity(String dataCenterId) {
       super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
       this.dataCenterId = dataCenterId;
   }

   /**
    * Entry phase: counts the start before any request is made.
    */
   public Phase phaseBegin() {
      diagnosticLogger.increment(BEGIN_COUNT_KEY, Unit.COUNTER);
      
      return PHASES.phaseGetAllClusters();
   }
   
   @SneakyThrows
   public Phase phaseGetAllClusters() {
      logger.trace("Requesting all clusters...");
      // The handle is closed when the try block ends, after the request is issued; only the
      // registered future is carried to the next phase.
      try (VcVimHandle vim = vcVimHandleFactory.borrow()) {
         VcInventory inventory = vim.getInventory();
         Future<List<ManagedObjectReference>> allClustersFuture;
         // A null or empty id selects all clusters; otherwise the id is turned into a moref and
         // only that datacenter's clusters are requested.
         if (StringUtils.isEmpty(dataCenterId)) {
             allClustersFuture = inventory.getAllClusters();
         } else {
             ManagedObjectReference dcMoRef = IdUtils.getMoRef(dataCenterId);
             allClustersFuture = inventory.getClusters(dcMoRef);
         }
         registerFuture(ALL_CLUSTERS_FUTURE, allClustersFuture);
      }
      logger.trace("Requested all clusters");
      return PHASES.phaseGetAllClustersResult();
   }
   
   public Phase phaseGetAllClustersResult() {
      logger.trace("Get all clusters...");
      Collection<ManagedObjectReference> clusterMorefs;
      try {
         // Reads the future registered under ALL_CLUSTERS_FUTURE by phaseGetAllClusters.
         clusterMorefs = getFutureResult(ALL_CLUSTERS_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         if (cause instanceof NullRetrieveResultException) {
            // An empty property collector result is retried a limited number of times after a delay
            if (remainingPropertyCollectorAttempts > 0) {
               logger.debug("Property collector is acting out, will " +
                     "retry ({0} attempts)",
                     remainingPropertyCollectorAttempts);
               remainingPropertyCollectorAttempts--;
               // Goes back to the request phase after 30000 ms (30 s), so a fresh future is
               // registered rather than the failed one being read again.
               return PHASES.phaseGetAllClusters().delayInMs(30000);
            } else {
               return finishExecutionException(e,
                     "Property collector keeps failing");
            }
         }
            
         // Any other execution failure ends the activity with an error at once.
         return finishExecutionException(e, "Error getting clusters");
      }
      logger.trace("Got all clusters: {0}", clusterMorefs);
      return getHosts(clusterMorefs);
   }
   
   /**
    * For a moref whose value is "domain-c7", the name is "getHosts-domain-c7", so each cluster
    * gets its own future name.
    */
   private static String getHostsFutureName(ManagedObjectReference clusterMoref) {
      return new StringBuilder().append(HOSTS_FUTURE_PREFIX)
            .append(clusterMoref.getValue()).toString();
   }
   
   @SneakyThrows
   private Phase getHosts(final Collection<ManagedObjectReference> clusterMorefs) {
      logger.trace("Request hosts for crs {0}...", clusterMorefs);
      try (VcVimHandle vim = vcVimHandleFactory.borrow()) {
         for (ManagedObjectReference clusterMoref : clusterMorefs) {
            logger.trace("Request hosts for cr {0}...", clusterMoref);
            ComputeResource cr = vimActivityAdapter
                  .createStub(ComputeResource.class, clusterMoref, vim);
            // phaseGetHostsResult computes the same name, which lets it find this cluster's reply.
            String futureName = getHostsFutureName(clusterMoref);
            NamedFuture<ManagedObjectReference[]> f = new NamedFuture<>(futureName);
            cr.getHost(f);
            logger.trace("Requested hosts for cr {0}", clusterMoref);
         }
      }
      logger.trace("Requested hosts for crs {0}", clusterMorefs);
      // The cluster list is passed on as a parameter so the next phase knows which named results
      // to read.
      return PHASES.phaseGetHostsResult(clusterMorefs);
   }
   
   @SneakyThrows
   public Phase phaseGetHostsResult(
         final Collection<ManagedObjectReference> clusterMorefs) {
      logger.trace("Get hosts for crs {0}...", clusterMorefs);
      CrHostsMap crToHosts = new CrHostsMap();
      try (VcVimHandle vim = vcVimHandleFactory.borrow()) {
         for (ManagedObjectReference clusterMoref : clusterMorefs) {
            logger.trace("Get hosts for cr {0}...", clusterMoref);
            String futureName = getHostsFutureName(clusterMoref);
            // Looks up the result stub by the same future name used in getHosts; its getHost()
            // yields the host array requested there.
            ComputeResource cr = vimActivityAdapter.getResultStub(
                  ComputeResource.class, futureName);
            ManagedObjectReference[] hostMorefs = cr.getHost();
            // Arrays.asList wraps the array as a fixed-size list without copying it.
            Collection<ManagedObjectReference> hosts = Arrays.asList(hostMorefs);
            crToHosts.put(clusterMoref, hosts);
            logger.trace("Got hosts for cr {0}: {1}", clusterMoref, hosts);
         }
      }
      logger.trace("Got hosts for crs: {0}", crToHosts);
      return prefetchForHosts(crToHosts);
   }
   
   private Phase prefetchForHosts(CrHostsMap crToHosts) {
      logger.trace("Request prefetching for hosts: {0}...", crToHosts);
      PrefetchForHostsActivity activity = new PrefetchForHostsActivity(crToHosts);
      // The child activity runs on the injected executor; its future is registered so the next
      // phase can check how it ended.
      ListenableFuture<Void> future = executor.submit(activity);
      registerFuture(PREFETCH_FOR_HOSTS_FUTURE, future);
      logger.trace("Requested prefetching for hosts: {0}", crToHosts);
      return PHASES.phaseGetPrefetchForHostsActivity(crToHosts);
   }
   
   public Phase phaseGetPrefetchForHostsActivity(CrHostsMap crToHosts) {
      logger.trace("Check result of prefetching of hosts {0}...", crToHosts);
      try {
         // The returned value is ignored; the call only reveals whether the child activity failed.
         getFutureResult(PREFETCH_FOR_HOSTS_FUTURE);
      } catch (ExecutionException e) {
         return finishExecutionException(e);
      }
      logger.trace("Prefetching of hosts {0} went fine", crToHosts);
      return finish();
   }
   
   @Override
   public Phase finish() {
      diagnosticLogger.increment(FINISH_COUNT_KEY, Unit.COUNTER);
      return super.finish();
   }
   
   @Override
   public Phase finish(Throwable error) {
      diagnosticLogger.increment(ERROR_COUNT_KEY, Unit.COUNTER);
      return super.finish(error);
   }
}
