/*
 * Picks a datastore and a host that can reach it, for a storage reference that is either a
 * datastore or a storage pod, and returns them as a (datastore, host) pair or an InvalidArgument
 * error. Each step starts an asynchronous vSphere read into a BlockingFuture, registers it under a
 * fixed key, and returns the phase that collects that key's result. If no host is given, the
 * resource pool's owner cluster and its hosts are read first, and any cluster host with an
 * accessible mount qualifies. If a host is given, only that host qualifies. For a storage pod the
 * child datastores are tried in order, and childDatastoreIndex carries the position from one phase
 * to the next.
 */
package com.vmware.ovfs.activities;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.util.StoragePodUtil;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Datastore.HostMount;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class FindAccessibleDatastoreHostByStorageActivity
                                                         extends
                                                         SimpleActivity<Pair<ManagedObjectReference, ManagedObjectReference>> {
   private static final Logger                                        logger                      =
                                                                                                                     LoggerHelper.getLogger(FindAccessibleDatastoreHostByStorageActivity.class);
   /**
    * Calls on PHASES build the Phase to run next instead of running that method directly.
    */
   private static final FindAccessibleDatastoreHostByStorageActivity PHASES                      =
                                                                                                                     Phases
                                                                                                                        .of(FindAccessibleDatastoreHostByStorageActivity.class);
   /**
    * Each future is registered under one of these keys, and the collecting phase must read it back
    * with the same key.
    */
   private static final String                                        GET_RP_CLUSTER_FUTURE       =
                                                                                                                     "get-rp-cluster-future";
   private static final String                                        GET_RP_CLUSTER_HOSTS_FUTURE =
                                                                                                                     "get-rp-cluster-hosts-future";
   private static final String                                        GET_CHILD_DATASTORES_FUTURE =
                                                                                                                     "get-child-datastores-future";
   private static final String                                        GET_DATASTORE_HOSTS_FUTURE  =
                                                                                                                     "get-datastore-hosts-future";

   @Autowired
   private VcVimHandleFactory                                         vcVimHandleFactory;

   /**
    * Required input, checked by assertion in phaseBegin.
    */
   private ManagedObjectReference                                     resourcePoolMoref;
   /**
    * Owner of the resource pool, set only on the path where no host is given.
    */
   private ManagedObjectReference                                     clusterMoref;
   /**
    * May reference either a plain datastore or a storage pod.
    */
   private ManagedObjectReference                                     storageMoref;
   /**
    * Optional; when null, any host of the resource pool's cluster may be chosen.
    */
   private ManagedObjectReference                                     hostMoref;

   /**
    * Children of a storage pod, null for a plain datastore; a non-empty array is what makes
    * phaseGetDatastoreHostResult try the next child instead of failing.
    */
   private ManagedObjectReference[]                                   childDatastores;
   /**
    * Index of the next child to try; it is advanced before each host query, so a retry never
    * repeats a datastore.
    */
   private int                                                        childDatastoreIndex         =
                                                                                                                     0;
   /**
    * Hosts of the owner cluster; set only when hostMoref is null, which is also the only case that
    * reads it.
    */
   private Set<ManagedObjectReference>                                clusterHostSet;

   public FindAccessibleDatastoreHostByStorageActivity() {
   }

   /**
    * Both SimpleActivity identifiers are freshly generated; hostMoref may be null.
    */
   public FindAccessibleDatastoreHostByStorageActivity(ManagedObjectReference storageMoref,
                                                       ManagedObjectReference hostMoref,
                                                       ManagedObjectReference resourcePoolMoref) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());

      this.storageMoref = storageMoref;
      this.hostMoref = hostMoref;
      this.resourcePoolMoref = resourcePoolMoref;
   }

   @Override
   public Phase phaseBegin() {
      assert resourcePoolMoref != null : "Resource pool cannot be empty.";

      // With a host given, the cluster lookup is skipped because candidates are matched against
      // that host alone.
      if (hostMoref != null) {
         return getAccessibleDatastore();
      } else {
         return getResourcePoolCluster();
      }
   }

   /**
    * Get the parent cluster of the resource pool.
    */
   @SneakyThrows
   private Phase getResourcePoolCluster() {
      logger.trace("Getting the cluster for resource pool {0}",
                   resourcePoolMoref);

      // The handle is only needed to start the call and is returned when the try block closes,
      // while the future stays registered.
      try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
         ResourcePool rp =
                         vcVimHandle.getInventory()
                                    .getResourcePool(resourcePoolMoref);

         BlockingFuture<ManagedObjectReference> future =
                                                       new BlockingFuture<ManagedObjectReference>();
         rp.getOwner(future);
         registerFuture(GET_RP_CLUSTER_FUTURE, future);

         return PHASES.phaseGetResourcePoolClusterResult();
      }
   }

   @SneakyThrows
   public Phase phaseGetResourcePoolClusterResult() {
      // The resource pool's owner is taken as the cluster whose hosts are listed next.
      clusterMoref = getUncheckedFutureResult(GET_RP_CLUSTER_FUTURE);
      assert clusterMoref != null;
      logger.trace("Got cluster {0} for resource pool {1}",
                   clusterMoref,
                   resourcePoolMoref);
      try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
         BlockingFuture<ManagedObjectReference[]> future =
                                                          new BlockingFuture<ManagedObjectReference[]>();
         vcVimHandle.getInventory().getCluster(clusterMoref).getHost(future);
         registerFuture(GET_RP_CLUSTER_HOSTS_FUTURE, future);
      }
      return PHASES.phaseGetResourcePoolClusterHostResult();
   }

   public Phase phaseGetResourcePoolClusterHostResult() {
      ManagedObjectReference[] hostRefs =
      getUncheckedFutureResult(GET_RP_CLUSTER_HOSTS_FUTURE);
      // Kept as a set so each mount's host can be checked against the cluster quickly in
      // phaseGetDatastoreHostResult.
      clusterHostSet = new HashSet<>(Arrays.asList(hostRefs));
      return getAccessibleDatastore();
   }

   private Phase getAccessibleDatastore() {
      logger.debug("Finding accessible datastore host for storage {0}, and host {1}",
                   storageMoref,
                   hostMoref);
      // Pods are checked first, so even a given host is verified against the mounts of each child
      // datastore.
      if (StoragePodUtil.isStoragePod(storageMoref)) {
         return getChildDatastores(storageMoref);
      }

      // A plain datastore with a given host is returned as the result without reading its mounts.
      if (hostMoref != null) {
         Pair<ManagedObjectReference, ManagedObjectReference> datastoreHostPair =
                                                                                  Pair.of(storageMoref,
                                                                                          hostMoref);
         return finish(datastoreHostPair);
      }

      assert VdcsUtil.getWsdlName(Datastore.class)
                     .equals(storageMoref.getType()) : "The given storage moref is invalid";

      // With no host given, the datastore's mounts decide which cluster host is chosen.
      return getDatastoreHost(storageMoref);
   }

   @SneakyThrows
   private Phase getChildDatastores(ManagedObjectReference storageMoref) {
      try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
         // The pod is reached through a stub created on the given reference, not through the
         // inventory.
         StoragePod storagePod =
                               vcVimHandle.getServiceStubFactory()
                                          .getClient()
                                          .createStub(StoragePod.class,
                                                      storageMoref);
         BlockingFuture<ManagedObjectReference[]> future =
                                                          new BlockingFuture<ManagedObjectReference[]>();
         storagePod.getChildEntity(future);
         registerFuture(GET_CHILD_DATASTORES_FUTURE, future);
         return PHASES.phaseGetChildDatastores();
      }

   }

   public Phase phaseGetChildDatastores() {
      childDatastores =
                      getUncheckedFutureResult(GET_CHILD_DATASTORES_FUTURE);
      // A null or empty child list leaves nothing to try, so the activity fails at once.
      if (ArrayUtils.isEmpty(childDatastores)) {
         return finishWithError();
      }
      return getChildDatastoreHost();
   }

   /**
    * Tries the pod's children one per call: with [ds1, ds2] it queries ds1 (index 0 to 1), then
    * ds2 (1 to 2) if ds1 has no match, and fails once the index reaches 2.
    */
   private Phase getChildDatastoreHost() {
      if (childDatastoreIndex == childDatastores.length) {
         return finishWithError();
      }
      ManagedObjectReference dsMoref =
                                     childDatastores[childDatastoreIndex++];
      return getDatastoreHost(dsMoref);
   }

   @SneakyThrows
   private Phase getDatastoreHost(ManagedObjectReference dsMoref) {
      try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
         Datastore datastore =
                             vcVimHandle.getInventory()
                                        .getDatastore(dsMoref);
         BlockingFuture<HostMount[]> future =
                                                new BlockingFuture<Datastore.HostMount[]>();
         datastore.getHost(future);
         registerFuture(GET_DATASTORE_HOSTS_FUTURE, future);
         // The datastore is passed on so the result phase knows which datastore the mounts belong
         // to.
         return PHASES.phaseGetDatastoreHostResult(dsMoref);
      }
   }

   public Phase phaseGetDatastoreHostResult(ManagedObjectReference dsMoref) {
      HostMount[] hostMounts =
                             getUncheckedFutureResult(GET_DATASTORE_HOSTS_FUTURE);
      ManagedObjectReference datastoreHost = null;
      // Takes the first mount that is accessible and whose host qualifies; inaccessible mounts are
      // skipped.
      for (HostMount hostMount : hostMounts) {
         if (hostMount.getMountInfo().getAccessible()) {
            ManagedObjectReference candidate = hostMount.getKey();
            // Without a given host, any host of the cluster qualifies; otherwise only an exact
            // match with the given host does.
            if (hostMoref == null) {
               if (clusterHostSet.contains(candidate)) {
                  datastoreHost = candidate;
                  break;
               }
            } else if (hostMoref.equals(candidate)) {
               datastoreHost = candidate;
               break;
            }
         }
      }
      // With no match, a pod moves on to its next child, while a plain datastore has no
      // alternatives and fails.
      if (datastoreHost == null) {
         if (ArrayUtils.isNotEmpty(childDatastores)) {
            return getChildDatastoreHost();
         }
         return finishWithError();
      }
      Pair<ManagedObjectReference, ManagedObjectReference> datastoreHostPair =
                                                                               Pair.of(dsMoref,
                                                                                       datastoreHost);
      logger.debug("Found accessible datastore {0}, host {1}",
                   dsMoref,
                   datastoreHost);
      return finish(datastoreHostPair);
   }

   /**
    * The error names both the host and the storage when a host was requested, and only the storage
    * otherwise.
    */
   private Phase finishWithError() {
      if (hostMoref != null) {
         Error error =
                     new VapiErrorBuilder(InvalidArgument.class).append(MessageKeys.inaccessible_datastore_host,
                                                                        hostMoref,
                                                                        storageMoref)
                                                                .build();
         return finish(error);
      } else {
         Error error =
                     new VapiErrorBuilder(InvalidArgument.class).append(MessageKeys.cannot_find_accessible_host,
                                                                        storageMoref)
                                                                .build();
         return finish(error);
      }
   }
}
