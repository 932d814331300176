/*
 * Picks a datastore and host for a resource pool. It finishes with a Pair of an accessible
 * datastore and a host that mounts it accessibly and belongs to the pool's owner cluster, or with
 * an InvalidArgument error when none qualify. Each step borrows a vCenter handle, starts an
 * asynchronous call, registers its future under a string key and returns the next phase, which
 * reads the result by that key. The chain goes from the pool owner to the cluster's hosts and then
 * the cluster's datastores. Datastores are then tried one index at a time, checking the summary
 * first and the host mounts second, with fields carrying state between phases.
 */
package com.vmware.ovfs.activities;

import com.vmware.ovfs.MessageKeys;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class FindAccessibleDatastoreHostByResourcePoolActivity
   extends SimpleActivity<Pair<ManagedObjectReference, ManagedObjectReference>> {
   private static final Logger logger = LoggerHelper.getLogger(FindAccessibleDatastoreHostByResourcePoolActivity.class);
   /**
    * Used only to name the next phase method and its arguments in each return.
    */
   private static final FindAccessibleDatastoreHostByResourcePoolActivity PHASES =
      Phases.of(FindAccessibleDatastoreHostByResourcePoolActivity.class);
   /**
    * Each key pairs one registerFuture call with the getUncheckedFutureResult in the phase that
    * follows it; the two uses must match exactly.
    */
   private static final String GET_RP_CLUSTER_FUTURE = "get-rp-cluster-future";
   private static final String GET_RP_CLUSTER_HOSTS_FUTURE = "get-rp-cluster-hosts-future";
   private static final String GET_CLUSTER_DATASTORES_FUTURE = "get-cluster-datastores-future";
   private static final String GET_DATASTORE_HOST_FUTURE = "get-datastore-host-future";
   private static final String GET_DATASTORE_SUMMARY_FUTURE = "get-datastore-summary-future";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   private ManagedObjectReference resourcePoolMoref;
   /**
    * The resource pool's owner, used as a cluster reference; it is set in
    * phaseGetResourcePoolClusterResult and read when the cluster's hosts and datastores are
    * requested.
    */
   private ManagedObjectReference clusterMoref;
   /**
    * Holds the cluster's datastore references in the order the inventory map's values yield them;
    * the index passed between phases points into this array.
    */
   private ManagedObjectReference[] datastores;
   /**
    * Holds the cluster's hosts so that datastore mounts can be filtered by membership; duplicate
    * references collapse. It must be filled before any host-mount result is read.
    */
   private Set<ManagedObjectReference> clusterHostSet;

   public FindAccessibleDatastoreHostByResourcePoolActivity() {
   }

   public FindAccessibleDatastoreHostByResourcePoolActivity(ManagedObjectReference resourcePoolMoref) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.resourcePoolMoref = resourcePoolMoref;
   }

   @Override
   public Phase phaseBegin() {
      // The activity must be built with the one-argument constructor; the assert only checks this
      // when assertions are enabled.
      assert resourcePoolMoref != null : "Resource pool cannot be empty.";
      logger.debug("Finding a datastore and host for resource pool {0}", resourcePoolMoref);
      return getResourcePoolCluster(resourcePoolMoref);
   }

   private Phase getResourcePoolCluster(ManagedObjectReference resourcePoolMoref) {
      logger.trace("Getting the cluster for resource pool {0}", resourcePoolMoref);

      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         ResourcePool resourcePool = handle.getInventory().getResourcePool(resourcePoolMoref);
         final BlockingFuture<ManagedObjectReference> getClusterFuture = new BlockingFuture<>();
         // The pool's owner reference is what the later steps treat as the cluster.
         resourcePool.getOwner(getClusterFuture);
         registerFuture(GET_RP_CLUSTER_FUTURE, getClusterFuture);
         return PHASES.phaseGetResourcePoolClusterResult();
      }
   }

   public Phase phaseGetResourcePoolClusterResult() {

      this.clusterMoref = getUncheckedFutureResult(GET_RP_CLUSTER_FUTURE);
      // A null owner is caught here only when assertions are enabled.
      assert this.clusterMoref != null;
      logger.trace("Got cluster {0} for resource pool {1}", clusterMoref, resourcePoolMoref);

      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         BlockingFuture<ManagedObjectReference[]> getClusterHostsFuture = new BlockingFuture<>();
         // The future is registered inside the try block, while the borrowed handle is still open,
         // and the phase is returned after the handle closes.
         handle.getInventory().getCluster(clusterMoref).getHost(getClusterHostsFuture);
         registerFuture(GET_RP_CLUSTER_HOSTS_FUTURE, getClusterHostsFuture);
      }

      return PHASES.phaseGetResourcePoolClusterHostResult();
   }

   public Phase phaseGetResourcePoolClusterHostResult() {
      final ManagedObjectReference[] hosts = getUncheckedFutureResult(GET_RP_CLUSTER_HOSTS_FUTURE);
      // Copied into a set because it is checked once per mount entry for every datastore tried.
      this.clusterHostSet = new HashSet<>(Arrays.asList(hosts));

      return getClusterDatastores(this.clusterMoref);
   }

   private Phase getClusterDatastores(ManagedObjectReference cluster) {

      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         // A single inventory call for the one cluster returns a future of a map; only the map's
         // values, the datastore references, are used.
         Future<Map<String, ManagedObjectReference>> datastoresFuture =
            handle.getInventory().getDataStores(Arrays.asList(cluster));
         registerFuture(GET_CLUSTER_DATASTORES_FUTURE, datastoresFuture);
         return PHASES.phaseGetClusterDatastoresResult(cluster);
      }
   }

   public Phase phaseGetClusterDatastoresResult(ManagedObjectReference cluster) {
      Map<String, ManagedObjectReference> dsMoRefsToDsNames = getUncheckedFutureResult(GET_CLUSTER_DATASTORES_FUTURE);
      // A null or empty map fails early, using the same message key as when no datastore
      // qualifies.
      if (MapUtils.isEmpty(dsMoRefsToDsNames)) {
         logger.error("Cannot find any datastore in cluster {0}", cluster);

         final Error error = new VapiErrorBuilder(InvalidArgument.class)
                                   .append(MessageKeys.cannot_find_accessible_datastore_host, resourcePoolMoref)
                                   .build();
         return finish(error);
      }

      this.datastores = dsMoRefsToDsNames.values().toArray(new ManagedObjectReference[0]);

      return getDatastoreSummary(0);
   }

   private Phase getDatastoreSummary(int datastoreIndex) {
      // An index equal to the length means every datastore was rejected. For example, with two
      // datastores, checking 0 and 1 and then calling with 2 finishes with the error naming the
      // resource pool.
      if (datastoreIndex == datastores.length) {
         final Error error = new VapiErrorBuilder(InvalidArgument.class)
                                   .append(MessageKeys.cannot_find_accessible_datastore_host, resourcePoolMoref)
                                   .build();
         return finish(error);
      }

      ManagedObjectReference currentDatastoreMoref = datastores[datastoreIndex];

      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         Datastore datastore = handle.getInventory().getDatastore(currentDatastoreMoref);
         logger.trace("Getting summary for datastore {0}", currentDatastoreMoref);
         BlockingFuture<Datastore.Summary> getDatastoreSummaryFuture = new BlockingFuture<>();
         datastore.getSummary(getDatastoreSummaryFuture);
         // The same key is reused for each datastore, because each summary is read before the next
         // is requested.
         registerFuture(GET_DATASTORE_SUMMARY_FUTURE, getDatastoreSummaryFuture);
         return PHASES.phaseGetDatastoreSummaryResult(datastoreIndex);
      }
   }

   public Phase phaseGetDatastoreSummaryResult(int datastoreIndex) {
      Datastore.Summary summary = getUncheckedFutureResult(GET_DATASTORE_SUMMARY_FUTURE);
      // An accessible summary only makes the datastore a candidate. It still needs an accessible
      // mount on a cluster host, or phaseGetDatastoreHostResult moves on to the next index.
      if (summary.isAccessible()) {
         return getDatastoreHost(summary.getDatastore(), datastoreIndex);
      } else {
         logger.trace("Datastore {0} is not accessible, trying the next datastore", summary.getDatastore());
         return getDatastoreSummary(datastoreIndex + 1);
      }
   }

   private Phase getDatastoreHost(ManagedObjectReference dsMoref, int datastoreIndex) {

      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         logger.trace("Getting hosts that have access to datastore {0}", dsMoref);
         Datastore datastore = handle.getInventory().getDatastore(dsMoref);
         BlockingFuture<Datastore.HostMount[]> future = new BlockingFuture<>();
         // Asks for the datastore's host mounts; each entry pairs a host key with mount info,
         // including whether that host can access it.
         datastore.getHost(future);
         registerFuture(GET_DATASTORE_HOST_FUTURE, future);
         return PHASES.phaseGetDatastoreHostResult(dsMoref, datastoreIndex);
      }
   }

   public Phase phaseGetDatastoreHostResult(ManagedObjectReference dsMoref, int datastoreIndex) {

      Datastore.HostMount[] hosts = getUncheckedFutureResult(GET_DATASTORE_HOST_FUTURE);
      ManagedObjectReference datastoreHost = null;
      // pick the first host that both mounts the datastore accessibly and belongs to the cluster
      for (Datastore.HostMount hostMount : hosts) {
         if (hostMount.getMountInfo().getAccessible()) {
            ManagedObjectReference host = hostMount.getKey();
            if (this.clusterHostSet.contains(host)) {
               datastoreHost = host;
               break;
            }
         }
      }

      // For example, mounts [H1 inaccessible, H2 accessible but outside the cluster, H3 accessible
      // and in the cluster] pick H3. Without H3, the search continues with datastoreIndex + 1.
      if (datastoreHost == null) {
         logger.trace("Cannot find an accessible host to datastore {0}, trying the next datastore", dsMoref);
         return getDatastoreSummary(datastoreIndex + 1);
      }

      logger.debug(
         "Found datastore {0} and host {1} from resource pool {2}", dsMoref, datastoreHost, resourcePoolMoref);
      // The datastore is on the left and the host on the right.
      final Pair<ManagedObjectReference, ManagedObjectReference> datastoreHostPair = Pair.of(dsMoref, datastoreHost);
      return finish(datastoreHostPair);
   }

}
