package com.vmware.vdcs.vm.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.authz.HasPrivilegesActivity;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.impl.vim.storageDrs.PodSelectionSpecImpl;
import com.vmware.vim.binding.impl.vim.storageDrs.StoragePlacementSpecImpl;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vim.cluster.DrsFaults;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementAction;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.NamedFuture;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimActivityAdapter;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.persistence.Transient;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The activity selects the best datastore in a storage pod to place VM disks
 * by relying on Storage DRS recommendations. VM home is included in virtual disk
 * as well.
 */
@SuppressWarnings("serial")
public class SelectDatastoreInStoragePodActivity extends
      SimpleActivity<SelectDatastoreInStoragePodActivity.RecommendationResult> {
   /**
    * Calling a phase method on PHASES returns the Phase to run next with the given arguments; it
    * does not run that phase now.
    */
   private static final SelectDatastoreInStoragePodActivity PHASES = Phases
         .of(SelectDatastoreInStoragePodActivity.class);

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * The adapter is not persisted. It is created again with each instance, including one built
    * through the no-arg constructor.
    */
   @Transient
   private final VimActivityAdapter vimActivityAdapter = new VimActivityAdapter(
         this);

   /**
    * Each name links a registered future to the phase that reads it, so the registration and the
    * lookup must use the same constant.
    */
   private static final String FUTURE_RECOMMEND_DATASTORE = "recommendDatastore";
   private static final String FUTURE_DETERMINE_AVAILABLE = "determineAvailable";
   private static final String FUTURE_CANCEL_SUBSEQUENT_RECOMMENDATIONS = "cancelSubsequentRecommendations";

   // Input
   private ManagedObjectReference storagePodMoref;
   private ManagedObjectReference rpMoref;
   private ManagedObjectReference hostMoref;
   private ConfigSpec configSpec;
   // Disks of the VM for this request.
   private List<Integer> diskDeviceIds;
   private String vmPath; // for logging

   private StoragePlacementSpec placementSpec;

   /**
    * Holds the chosen recommendation key with the VM home and per-disk datastores. When no
    * recommendation qualifies, all three fields are null.
    */
   public static class RecommendationResult implements Serializable {
      private static final long serialVersionUID = 1L;

      private String key;
      private ManagedObjectReference vmHomeDsRef;
      private Map<Integer, ManagedObjectReference> diskDsRefMap;

      public RecommendationResult(String key,
            ManagedObjectReference vmHomeDsRef,
            Map<Integer, ManagedObjectReference> diskDsRefMap) {
         this.key = key;
         this.vmHomeDsRef = vmHomeDsRef;
         this.diskDsRefMap = diskDsRefMap;
      }

      /**
       * The unique key which identifies the recommended action in
       * PlacementSpec.
       */
      public String getKey() {
         return key;
      }

      /**
       * The MORef of the VM home datastore recommended by SDRS.
       */
      public ManagedObjectReference getVmHomeDsRef() {
         return vmHomeDsRef;
      }

      /**
       * A map of the VirtualDisk's device id to the MORef of the datastore
       * where the virtual disk should be relocated onto.
       */
      public Map<Integer, ManagedObjectReference> getDiskDsRefMap() {
         return diskDsRefMap;
      }
   }

   /**
    * Create a new SelectDatastoreInStoragePodActivity to generate and execute a
    * recommendation to place a virtual machine on a specific datastore in a
    * storage pod. If the request (for a VM and its disks) cannot be satisfied,
    * or the reservation fails, return a Vapi error with a cause. If the request
    * can be satisfied, return the RecommendationResult with the mapping from
    * each of the disk device ids to the MoRef of the datastore selected by SDRS
    * for that virtual disk.
    * 
    * @param token token to originate this activity
    * @param storagePodMoref MoRef of the storage pod on which the datastore is
    * to be selected.
    * @param rpMoref MoRef of the resource pool into which the virtual machine
    * will be placed.
    * @param hostMoref MoRef of the host where the virtual machine will be
    * placed.
    * @param configSpec ConfigSpec used to create the virtual machine properly.
    * @param diskDeviceIds the device ids of virtual disks owned by the VM. If
    * null, SDRS is called without indicating any disks.
    * @param vmPath the path of the VM.
    */
   public SelectDatastoreInStoragePodActivity(URI token,
         ManagedObjectReference storagePodMoref,
         ManagedObjectReference rpMoref, ManagedObjectReference hostMoref,
         ConfigSpec configSpec, List<Integer> diskDeviceIds, String vmPath) {
      super(token, ActivityUtils.newEntityId());

      this.storagePodMoref = storagePodMoref;
      this.rpMoref = rpMoref;
      this.hostMoref = hostMoref;
      this.configSpec = configSpec;
      // May be null or empty; SDRS is then asked without disk locators.
      this.diskDeviceIds = diskDeviceIds;
      this.vmPath = vmPath;
   }

   /**
    * Only for use by serialization frameworks.
    */
   public SelectDatastoreInStoragePodActivity() {

   }

   @Override
   public Phase phaseBegin() {
      return getRecommendations();
   }

   @SneakyThrows
   private Phase getRecommendations() {
      placementSpec = new StoragePlacementSpecImpl();

      // We only support the create operation.
      placementSpec.setType(StoragePlacementSpec.PlacementType.create.toString());

      placementSpec.setConfigSpec(configSpec);

      PodSelectionSpec podSelectionSpec = new PodSelectionSpecImpl();
      podSelectionSpec.setStoragePod(storagePodMoref);

      // Set only if disk device ids were given
      if (CollectionUtils.isNotEmpty(diskDeviceIds)) {
         PodSelectionSpecImpl.VmPodConfigImpl vmPodConfig =
               new PodSelectionSpecImpl.VmPodConfigImpl();
         List<PodSelectionSpec.DiskLocator> diskLocators =
               new ArrayList<PodSelectionSpec.DiskLocator>(diskDeviceIds.size());
         for (Integer deviceId : diskDeviceIds) {
            PodSelectionSpec.DiskLocator locator =
                  new PodSelectionSpecImpl.DiskLocatorImpl();
            locator.setDiskId(deviceId);
            diskLocators.add(locator);
         }
         vmPodConfig.setDisk(diskLocators
               .toArray(new PodSelectionSpec.DiskLocator[diskLocators.size()]));
         vmPodConfig.setStoragePod(storagePodMoref);

         podSelectionSpec
               .setInitialVmConfig(new PodSelectionSpec.VmPodConfig[] { vmPodConfig });
      }

      placementSpec.setPodSelectionSpec(podSelectionSpec);
      placementSpec.setResourcePool(rpMoref);
      // The host is optional. When it is null, only the resource pool constrains placement.
      if (hostMoref != null) {
         placementSpec.setHost(hostMoref);
      }
      // Resources reserved for the recommendations are leased for 2 * 60 = 120 seconds. The unused
      // ones are cancelled explicitly rather than left to lapse.
      placementSpec.setResourceLeaseDurationSec(2 * 60);

      // The handle is closed when this block ends, right after the request is issued. The result
      // is not waited for here.
      try (final VcVimHandle handle = vcVimHandleFactory.borrow()) {
         ServiceInstanceContent siContent =
               handle.getSvc().getServiceInstanceContent();
         ManagedObjectReference srmMoRef =
               siContent.getStorageResourceManager();
         StorageResourceManager srm =
               vimActivityAdapter.createStub(StorageResourceManager.class,
                     srmMoRef, handle);
         Future<StoragePlacementResult> future =
               new NamedFuture<StoragePlacementResult>(
                     FUTURE_RECOMMEND_DATASTORE);
         // This call is asynchronous. Its result is read in phaseGetRecommendationsResult through
         // the future registered under FUTURE_RECOMMEND_DATASTORE.
         srm.recommendDatastores(placementSpec, future);
      }

      return PHASES.phaseGetRecommendationsResult();
   }

   public Phase phaseGetRecommendationsResult() {
      StorageResourceManager srmResult =
            (StorageResourceManager) vimActivityAdapter.getResultStub(
                  StorageResourceManager.class, FUTURE_RECOMMEND_DATASTORE);
      StoragePlacementResult placementResult;
      try {
         // The result stub hands back the outcome of the earlier asynchronous call, so a fault
         // from the server surfaces here as SystemError.
         placementResult = srmResult.recommendDatastores(placementSpec);
      } catch (SystemError e) {
         String reason = e.getReason();
         getLogger()
               .warn(
                     e,
                     "Could not get placement recommendation using pod {0} ({1})",
                     storagePodMoref, reason);
         throw new VapiErrorBuilder(UnableToAllocateResource.class)
               .append(MessageKeys.failed_to_recommend_sdrs_datastore,
                     storagePodMoref.getValue(), reason).build();
      }
      Recommendation[] recommendations = placementResult.getRecommendations();
      if (ArrayUtils.isEmpty(recommendations)) {
         getLogger().info("No recommendations using pod {0}", storagePodMoref);
         DrsFaults drsFault = placementResult.getDrsFault();
         if (drsFault != null) {
            getLogger().debug("DRS fault: {0}", drsFault);
         }

         // The reason is null when SDRS returned no DRS fault.
         throw new VapiErrorBuilder(UnableToAllocateResource.class)
               .append(MessageKeys.failed_to_recommend_sdrs_datastore,
                     storagePodMoref.getValue(),
                     drsFault == null ? null : drsFault.getReason()).build();
      }

      return getAccessibleDatastores(recommendations);
   }

   /**
    * Get the target datastore MoRefs for a recommendation.
    * 
    * @param r the recommendation to be queried
    * @return a pair where the left element will be the vmHomeDatastore MoRef and
    *         the right element a map, where the keys are the disk ids and the
    *         values are the MoRefs of the datastores selected by SDRS for each
    *         of the VirtualDisks.
    */
   private Pair<ManagedObjectReference, Map<Integer, ManagedObjectReference>> getTargetDatastoreInfo(
         Recommendation r) {
      Action[] actions = r.getAction();
      assert actions != null : "No actions in recommendation";
      assert actions.length >= 1 : "Expected at least one action, got "
            + actions.length + " action instead";

      ManagedObjectReference vmHomeDatastore = null;
      Map<Integer, ManagedObjectReference> diskDatastoreMap =
            new HashMap<Integer, ManagedObjectReference>();
      for (Action action : actions) {
         assert (action instanceof StoragePlacementAction) : "Expected action to be "
               + StoragePlacementAction.class.getSimpleName()
               + ", got "
               + action;
         StoragePlacementAction placementAction = (StoragePlacementAction) action;
         RelocateSpec relocateSpec = placementAction.getRelocateSpec();
         // An action with disk locators is read as a disk placement. Any other action, including
         // one without a RelocateSpec, supplies the VM home destination. If several actions carry
         // a destination, the last one wins.
         if ((relocateSpec != null) && (ArrayUtils.isNotEmpty(relocateSpec.getDisk()))) {
            // An action with disk relocation specs carries one spec for each
            // of the virtual disks; otherwise it places the VM home
            RelocateSpec.DiskLocator[] diskLocators = relocateSpec.getDisk();
            if (ArrayUtils.isNotEmpty(diskLocators)) {
               for (RelocateSpec.DiskLocator diskLocator : diskLocators) {
                  // If a disk id appears in more than one action, the later datastore replaces the
                  // earlier one.
                  diskDatastoreMap.put(diskLocator.getDiskId(),
                        diskLocator.getDatastore());
               }
            }
         } else {
            vmHomeDatastore = placementAction.getDestination();
         }
      }

      return Pair.of(vmHomeDatastore, diskDatastoreMap);
   }

   /**
    * Get a set of MoRefs of all target datastores for a recommendation.
    * 
    * @param vmhomeDatastore target vmHomeDatastore
    * @param diskDatastoreMap map, where the keys are the disk ids and the
    *           values are the MoRefs of the datastores selected by SDRS for
    *           each of the VirtualDisks.
    * @return set of MoRefs of datastores to be queried
    */
   @SuppressWarnings("unchecked")
   private Set<ManagedObjectReference> getTargetDatastoreMorefs(
         ManagedObjectReference vmhomeDatastore,
         Map<Integer, ManagedObjectReference> diskDatastoreMap) {
      Set<ManagedObjectReference> targetDatastores =
            new HashSet<ManagedObjectReference>();

      // A null VM home is left out, so the set can hold only disk datastores, or be empty.
      if (vmhomeDatastore != null) {
         targetDatastores.add(vmhomeDatastore);
      }
      if (MapUtils.isNotEmpty(diskDatastoreMap)) {
         targetDatastores.addAll(diskDatastoreMap.values());
      }
      return targetDatastores;
   }

   /**
    * Collects the datastores of every recommendation and starts one Datastore.AllocateSpace
    * privilege check for all of them. The answer is read in phaseGetAccessibleDatastoresResult.
    */
   private Phase getAccessibleDatastores(Recommendation[] recommendations) {
      // Accumulate the unique datastores suggested for VM home and disks
      Set<ManagedObjectReference> dsMorefs =
            new HashSet<ManagedObjectReference>(recommendations.length);
      for (Recommendation r : recommendations) {
         Pair<ManagedObjectReference, Map<Integer, ManagedObjectReference>> destinations =
               getTargetDatastoreInfo(r);
         dsMorefs.addAll(getTargetDatastoreMorefs(destinations.getLeft(),
               destinations.getRight()));
      }

      // The set collapses datastores shared by several recommendations, so each privilege is
      // checked once.
      Collection<URI> entityMorefs = IdUtils.morefToUris(dsMorefs);

      // Check whether each datastore is able to be allocated on
      HasPrivilegesActivity activity =
            new HasPrivilegesActivity(entityMorefs, "Datastore.AllocateSpace");
      ListenableFuture<Map<URI, Boolean>> future = executor.submit(activity);
      registerFuture(FUTURE_DETERMINE_AVAILABLE, future);
      return PHASES.phaseGetAccessibleDatastoresResult(recommendations);
   }

   public Phase phaseGetAccessibleDatastoresResult(
         Recommendation[] recommendations) {
      Map<URI, Boolean> entityToAccess;
      try {
         entityToAccess = getFutureResult(FUTURE_DETERMINE_AVAILABLE);
      } catch (ExecutionException e) {
         getLogger().error(e.getCause(),
               "Error determining of datastores were available");
         // A failed privilege check ends the activity with that exception before any
         // recommendation is selected.
         return finishExecutionException(e);
      }
      Set<ManagedObjectReference> accessibleDatastores =
            new HashSet<ManagedObjectReference>();
      for (Map.Entry<URI, Boolean> entry : entityToAccess.entrySet()) {
         // Only an explicit TRUE counts as accessible. A false or null value, or a datastore left
         // out of the map, excludes every recommendation that uses it.
         if (Boolean.TRUE.equals(entry.getValue())) {
            ManagedObjectReference moref = IdUtils.getMoRef(entry.getKey());
            accessibleDatastores.add(moref);
         }
      }

      return selectBestRecommendation(recommendations, accessibleDatastores);
   }

   /**
    * Chooses the first recommendation whose datastores all passed the privilege check. Every other
    * key goes to the cancel list, so each key ends up either chosen or cancelled.
    */
   private Phase selectBestRecommendation(Recommendation[] recommendations,
         Set<ManagedObjectReference> accessibleDatastores) {
      Collection<String> toCancel = new ArrayList<String>(recommendations.length);
      ManagedObjectReference bestDsMoref = null;
      String bestRecommendationKey = null;
      Map<Integer, ManagedObjectReference> bestDiskDatastores = null;

      // Pick the first recommendation whose datastores are all accessible;
      // all other recommendations are cancelled
      for (Recommendation r : recommendations) {
         if (r.getWarningText() != null) {
            getLogger().debug(
                  "This recommendation may not satisfy all initial "
                        + "requirements: {0}", r);
         }
         // Always get the vmhome datastore as well to add that one as the best
         // DS
         Pair<ManagedObjectReference, Map<Integer, ManagedObjectReference>> targetDatastoreInfo =
               getTargetDatastoreInfo(r);
         Set<ManagedObjectReference> targetDatastoreMorefs =
               getTargetDatastoreMorefs(targetDatastoreInfo.getLeft(),
                     targetDatastoreInfo.getRight());

         final String recommendationKey = r.getKey();
         boolean accessible =
               accessibleDatastores.containsAll(targetDatastoreMorefs);
         // A recommendation is taken only while both best fields are still null. Once one is
         // chosen its disk map is never null, so every later recommendation falls to the cancel
         // list. For example, with A (one datastore inaccessible), B (all accessible) and C, B is
         // chosen and A and C are cancelled. If the first accessible recommendation has no VM
         // home, the disk map alone blocks later ones and validation then reports the missing VM
         // home.
         if ((bestDsMoref == null) && (bestDiskDatastores == null)
               && accessible) {
            bestRecommendationKey = recommendationKey;
            bestDsMoref = targetDatastoreInfo.getLeft();
            bestDiskDatastores = targetDatastoreInfo.getRight();
            getLogger().debug(
                  "Found best recommendation (vmhome: {0}, disks: {1}) "
                        + "with key {2}",
                  bestDsMoref, bestDiskDatastores == null ? "" : bestDiskDatastores,
                  bestRecommendationKey);
         } else {
            // Skipped recommendations are logged only until a best one is found. Later ones are
            // cancelled without a log entry.
            if (bestDsMoref == null) {
               getLogger().debug("Skipping datastores: {0}, "
                     + "since some of them are not accessible",
                     targetDatastoreMorefs);
            }
            toCancel.add(recommendationKey);
         }
      }

      RecommendationResult result =
            new RecommendationResult(bestRecommendationKey, bestDsMoref,
                  bestDiskDatastores);
      return validateRecommendationResult(result, toCancel);
   }

   /**
    * Rejects a result without a VM home datastore, or one that lacks a datastore for any requested
    * disk. Collected keys are then cancelled before finishing or failing.
    */
   private Phase validateRecommendationResult(RecommendationResult result,
         Collection<String> toCancel) {
      ManagedObjectReference vmhomeDsRef = result.getVmHomeDsRef();
      Error vapiError = null;
      if (vmhomeDsRef == null) {
         getLogger()
               .error(
                     "No satisfying recommendations using pod {0} for vm home at {1}",
                     storagePodMoref, vmPath);
         vapiError =
               new VapiErrorBuilder(UnableToAllocateResource.class)
                     .append(
                           MessageKeys.cannot_find_sdrs_datastore_for_vmhome,
                           storagePodMoref.getValue(), vmPath).build();
      }
      Map<Integer, ManagedObjectReference> diskDatastores =
            result.getDiskDsRefMap();

      // Disks are checked only when ids were given and a VM home was found. Every missing disk
      // overwrites vapiError with the same message key, so only one error is reported.
      if ((vapiError == null) && (CollectionUtils.isNotEmpty(diskDeviceIds))) {
         for (Integer deviceId : diskDeviceIds) {
            // When vapiError is still null here, a VM home was found, which means a recommendation
            // was chosen. getTargetDatastoreInfo never returns a null map, so diskDatastores is
            // not null at this point.
            if (diskDatastores.get(deviceId) == null) {
               getLogger()
                     .error(
                           "No satisfying recommendations using pod {0} for disk {1} of vm {2}",
                           storagePodMoref, deviceId, vmPath);
               vapiError =
                     new VapiErrorBuilder(UnableToAllocateResource.class)
                           .append(
                                 MessageKeys.cannot_find_sdrs_datastore_for_disk,
                                 storagePodMoref.getValue(), vmPath).build();
            }
         }
      }
      if (vapiError != null) {
         // On failure the chosen recommendation is released too, along with the ones that were
         // skipped.
         toCancel.add(result.getKey());
      } else {
         getLogger().debug(
               "Datastore {0} in {1} was recommended for vmhome",
               vmhomeDsRef, storagePodMoref);
         getLogger().debug(
               "Datastore(s) {0} in {1} was recommended for disks",
               diskDatastores, storagePodMoref);
      }
      // The cancel activity runs only when at least one key was collected. Otherwise the activity
      // finishes at once.
      if (!toCancel.isEmpty()) {
         CancelStorageRecommendationActivity cancelRecommendationActivity =
               new CancelStorageRecommendationActivity(toCancel);
         ListenableFuture<Void> cancelFuture =
               executor.submit(cancelRecommendationActivity);
         registerFuture(FUTURE_CANCEL_SUBSEQUENT_RECOMMENDATIONS, cancelFuture);
         return PHASES.phaseGetCancelRecommendationResult(result, vapiError);
      } else {
         return finish(result);
      }
   }

   public Phase phaseGetCancelRecommendationResult(RecommendationResult result,
         Error vapiError) {
      // A failed cancellation is only logged. The chosen result or the validation error is still
      // returned.
      try {
         getFutureResult(FUTURE_CANCEL_SUBSEQUENT_RECOMMENDATIONS);
      } catch (ExecutionException e) {
         getLogger().warn(e, "Failed to cancel recommendations");
      }
      if (vapiError == null) {
         return finish(result);
      } else {
         // The error is thrown only after the cancel activity has completed, so the unused
         // recommendations are released before the failure is reported.
         throw vapiError;
      }
   }
}
