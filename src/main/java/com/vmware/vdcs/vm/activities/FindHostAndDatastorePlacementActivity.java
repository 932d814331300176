/*
 * Finds a host and datastore placement for a VM in a cluster as a transient activity with three
 * phases. phaseBegin asks the storage fabric populator to fill in the PlacementSpec and registers
 * that future. phasePlaceVm takes the populated spec, or ends the activity with the error if
 * population failed. It then calls placeVm on the cluster named by hub. phaseCompletePlaceVm reads
 * the PlacementResult and finishes with it. The placementSpec field is shared across phases and is
 * replaced by the populated spec before the cluster call.
 */
package com.vmware.vdcs.vm.activities;

import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.api.FabricPlacementSpecPopulator;
import com.vmware.vdcs.placement.api.FabricData;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.cluster.PlacementResult;
import com.vmware.vim.binding.vim.cluster.PlacementSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Activity for placing an existing vm.
 *
 */
@TransientActivity
public class FindHostAndDatastorePlacementActivity extends SimpleActivity<PlacementResult> {

   /**
    * Phase methods called on this instance name the phase for the toolkit to run next.
    */
   private static final FindHostAndDatastorePlacementActivity PHASES =
            Phases.of(FindHostAndDatastorePlacementActivity.class);

   /**
    * Future names are registered in one phase and read back by the same name in the next, so each
    * pair must stay identical.
    */
   private static final String POPULATE_PLACEMENT_SPEC_IN_SF = "populatePlacementSpecInStorageFabric";

   private static final String PLACEMENT_VM_IN_VC = "placeVmInVc";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /**
    * Qualified by bean name so that the storage populator is the one injected.
    */
   @Autowired
   @Qualifier("storageVmPlacementSpecPopulator")
   private FabricPlacementSpecPopulator storageVmPlacementSpecPopulator;

   /**
    * URI of the VM to place; also used as the entity id.
    */
   private URI subject;

   /**
    * URI of the cluster, used both for the populator call and to find the cluster for placeVm.
    */
   private URI hub;

   private List<FabricData> fabricData;

   /**
    * Holds the caller's spec until phasePlaceVm replaces it with the spec the storage fabric
    * returns.
    */
   private PlacementSpec placementSpec;

   /**
    * No-argument constructor leaves every field null.
    */
   public FindHostAndDatastorePlacementActivity() {

   }

   /**
    * Constructor..
    *
    * @param subject URI of the VM
    * @param hub URI of the Cluster
    * @param fabricData list of {@link FabricData}
    * @param placementSpec {@link PlacementSpec}
    *
    */
   public FindHostAndDatastorePlacementActivity(URI subject, URI hub, List<FabricData> fabricData,
            PlacementSpec placementSpec) {
      // The VM URI doubles as the activity's entity id, which later phases read back through
      // getEntityIdAsUri.
      super(ActivityUtils.newHandle(), subject);
      this.subject = subject;
      this.hub = hub;
      this.fabricData = fabricData;
      this.placementSpec = placementSpec;
   }

   /**
    * Request Storage Fabric to populate the PlacementSpec.
    */
   @Override
   public Phase phaseBegin() {
      // populate PlacementSpec from Storage
      Future<PlacementSpec> sfFuture =
               storageVmPlacementSpecPopulator.populatePlacementSpec(subject,
                        hub,
                        fabricData,
                        placementSpec);
      // Registered so that phasePlaceVm can collect the populated spec by name.
      registerFuture(POPULATE_PLACEMENT_SPEC_IN_SF, sfFuture);
      return PHASES.phasePlaceVm();
   }

   /**
    * Invoke VC to place the VM.
    */
   @SuppressWarnings("unused")
   @SneakyThrows
   public Phase phasePlaceVm() {
      // Entity id set from subject in the constructor, used here only for logging.
      URI vmUri = getEntityIdAsUri();

      getLogger().trace("Check the result of populating config spec in Storage Fabric...");
      try {
         // On success the field holds the populated spec that the cluster call below uses.
         placementSpec = getFutureResult(POPULATE_PLACEMENT_SPEC_IN_SF);
         getLogger().trace("Storage Fabric successfully populated PlacementSpec {0} for VM {1}.",
                           placementSpec,
                           vmUri);
      } catch (ExecutionException ex) {
         // The assignment above did not happen on this path, so placementSpec still holds the
         // caller's input spec that is logged.
         getLogger().error(ex.getCause(),
                           "populatePlacementSpec call to Storage Fabric failed with "
                                    + "input placementSpec={0}, hubUri={1}",
                           placementSpec,
                           hub);
         // Ends the activity with the failure and skips the cluster call.
         return finish(ex);
      }

      // invoke VC to place VM with the returned PlacementSpec from Storage
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         // hub must be a cluster URI that IdUtils can turn into a managed object reference.
         ManagedObjectReference clusterMoRef = IdUtils.getMoRef(hub);
         ClusterComputeResource cluster = vcHandle.getInventory().getCluster(clusterMoRef);

         // place the VM in cluster
         com.vmware.vim.vmomi.core.Future<PlacementResult> taskFuture =
                  new ClientFutureImpl<PlacementResult>();
         // Asynchronous: the PlacementResult arrives through taskFuture and is collected in
         // phaseCompletePlaceVm.
         cluster.placeVm(placementSpec, taskFuture);
         registerFuture(PLACEMENT_VM_IN_VC, taskFuture);
      }
      // Logs the placement type of the populated spec after the handle is released.
      getLogger().trace("Returned registered future for placeVm() call: {0}",
                        placementSpec.getPlacementType());
      return PHASES.phaseCompletePlaceVm();
   }

   /**
    * Function to get the placement result and call succeed Activity.
    */
   public Phase phaseCompletePlaceVm() {

      URI vmUri = getEntityIdAsUri();

      // Reads the result registered under PLACEMENT_VM_IN_VC in phasePlaceVm.
      PlacementResult placementResult =
               getUncheckedFutureResult(PLACEMENT_VM_IN_VC);
      getLogger().trace("Cluster.placeVm() returned PlacementResult {0} for VM {1}",
                        placementResult,
                        vmUri);
      // The PlacementResult from the cluster becomes the activity's result.
      return finish(placementResult);
   }
}
