/*
 * Builds a ConfigSpec for each VM in a map keyed by VM path and fills in datastores for each VM
 * home and its virtual disks. The work runs as a chain of phases. Child activities create the
 * specs, then placements are requested for each VM and storage pod pair, then datastore names are
 * fetched from vCenter, and finally the specs are patched in place with datastore references and
 * names. Results pass between phases through futures registered under string keys built from the
 * VM path, pod or datastore reference, while configSpecs and datastoreAssigments carry per-VM
 * state across phases. Recommendations obtained from pods are cancelled before the activity
 * finishes, both after successful assignment and when any pod selection fails.
 */
package com.vmware.vdcs.vm.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.storagefabric.util.SFVimSpecUtil;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.vm.activities.SelectDatastoreInStoragePodActivity.RecommendationResult;
import com.vmware.vdcs.vm.rp.DatastoreSelection;
import com.vmware.vdcs.vm.rp.GetVmConfigSpecTreeDatastoreHelper;
import com.vmware.vdcs.vm.rp.GetVmConfigSpecTreeDatastoreHelper.DatastoreAssignment;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.NamedFuture;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimActivityAdapter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.persistence.Transient;

import lombok.SneakyThrows;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class GetVmConfigSpecTreeClassicActivity extends
      SimpleActivity<Map<String, ConfigSpec>>
{

   private static final Logger logger = LoggerHelper
         .getLogger(GetVmConfigSpecTreeClassicActivity.class);

   /**
    * Phase transitions go through this instance: a call such as PHASES.phaseGetConfigSpecsResult()
    * yields the Phase run next with the given arguments. Private helpers called directly run
    * within the current phase.
    */
   private static final GetVmConfigSpecTreeClassicActivity PHASES =
         Phases.of(GetVmConfigSpecTreeClassicActivity.class);

   /**
    * The three prefixes keep keys for different kinds of future apart, so a config-spec future and
    * a datastore-name future cannot share a key.
    */
   private static final String CREATE_CONFIG_SPEC_FUTURE_PREFIX =
         "createConfigSpec";

   private static final String SELECT_DATASTORE_IN_POD_FUTURE_PREFIX =
         "selectDatastoreInPod";

   private static final String GET_DATASTORE_NAME_FUTURE_PREFIX =
         "getDatastoreName";

   /**
    * A fixed key is enough because both paths that submit a cancellation end the activity
    * afterwards, so it is registered at most once per run.
    */
   private static final String CANCEL_RECOMMENDATIONS_FUTURE =
         "cancelRecommendations";

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /**
    * Creates VIM stubs bound to this activity, so asynchronous vCenter calls deliver their results
    * through named futures that a later phase reads back.
    */
   @Transient
   private final VimActivityAdapter vimActivityAdapter =
         new VimActivityAdapter(this);

   /**
    * Keyed by VM path; the left side is the requested VirtualMachineSpec and the right side its
    * ConfigInfo. Each per-VM loop in the early phases iterates this map.
    */
   private Map<String, Pair<VirtualMachineSpec, ConfigInfo>> vmSpecs;

   private ManagedObjectReference resourcePoolMoRef;

   private ManagedObjectReference hostMoRef;

   /**
    * Filled in phaseGetConfigSpecsResult and mutated in place by assignDatastores; this same map
    * is the activity's result.
    */
   private Map<String, ConfigSpec> configSpecs;

   /**
    * Built in selectDatastores with one entry per VM path; later phases iterate this map rather
    * than vmSpecs.
    */
   private Map<String, DatastoreAssignment> datastoreAssigments;

   /**
    * Get the {@link ConfigSpec} for the specified virtual machines, with
    * datastores assigned to the VM homes and the virtual disks.
    *
    * @param clientToken
    *           the client token of the activity
    * @param vmSpecs
    *           map from the VM path to a pair of
    *           {@link VirtualMachineSpec} and {@link ConfigInfo}
    * @param resourcePoolMoRef
    *           resource pool MoRef on which the VMs are expected to be placed
    * @param hostMoRef
    *           host MoRef used when selecting datastores from storage pods
    */
   public GetVmConfigSpecTreeClassicActivity(URI clientToken,
         Map<String, Pair<VirtualMachineSpec, ConfigInfo>> vmSpecs,
         ManagedObjectReference resourcePoolMoRef,
         ManagedObjectReference hostMoRef)
   {
      // The client token identifies the activity, and a fresh entity id is generated for it.
      super(clientToken, ActivityUtils.newEntityId());
      this.vmSpecs = vmSpecs;
      this.resourcePoolMoRef = resourcePoolMoRef;
      this.hostMoRef = hostMoRef;
   }

   /**
    * Leaves all fields null, so vmSpecs has to be supplied by other means before phaseBegin
    * iterates it.
    */
   public GetVmConfigSpecTreeClassicActivity()
   {
   }

   private static String getCreateConfigSpecFutureKey(String vmPath)
   {
      // Example: VM path "/dc/vm/a" gives the key "createConfigSpec/dc/vm/a".
      return new StringBuilder(CREATE_CONFIG_SPEC_FUTURE_PREFIX).append(vmPath)
            .toString();
   }

   private static String getCreateSelectDatastoreFromPodFutureKey(
         String vmPath, ManagedObjectReference storagePodMoRef)
   {
      // Appends the VM path and the MoRef's string form without a separator. Submission and result
      // reading must both build the key this way to find the same future.
      return new StringBuilder(SELECT_DATASTORE_IN_POD_FUTURE_PREFIX)
            .append(vmPath).append(storagePodMoRef).toString();
   }

   private static String getDatastoreNameFutureKey(
         ManagedObjectReference datastoreMoRef)
   {
      // Depends only on the datastore, so one name request serves every VM and disk placed on that
      // datastore.
      return new StringBuilder(GET_DATASTORE_NAME_FUTURE_PREFIX)
            .append(datastoreMoRef).toString();
   }

   @Override
   public Phase phaseBegin()
   {
      // The activity starts by fanning out config spec creation for all VMs.
      return getConfigSpecs();
   }

   private Phase getConfigSpecs()
   {
      // Submits one GetVmConfigSpecClassicActivity per VM, all sharing the same resource pool.
      // Each future is registered under a key derived from the VM path, so the next phase can find
      // it.
      for (Entry<String, Pair<VirtualMachineSpec, ConfigInfo>> entry : vmSpecs
            .entrySet())
      {
         String vmPath = entry.getKey();
         logger.trace("Requesting config spec for {0}...", vmPath);

         VirtualMachineSpec vmSpec = entry.getValue().getLeft();
         ConfigInfo vmInfo = entry.getValue().getRight();
         GetVmConfigSpecClassicActivity vmConfigSpecActivity =
               new GetVmConfigSpecClassicActivity(vmSpec, vmInfo,
                     resourcePoolMoRef);
         ListenableFuture<ConfigSpec> future =
               executor.submit(vmConfigSpecActivity);
         String name = getCreateConfigSpecFutureKey(vmPath);
         registerFuture(name, future);

         logger.trace("Requested config spec for {0}", vmPath);
      }
      return PHASES.phaseGetConfigSpecsResult();
   }

   public Phase phaseGetConfigSpecsResult()
   {
      // A new map is created each time this phase runs, so it holds only specs read here.
      configSpecs = new HashMap<>();
      for (Entry<String, Pair<VirtualMachineSpec, ConfigInfo>> entry : vmSpecs
            .entrySet())
      {
         String vmPath = entry.getKey();
         logger.trace("Get config spec for {0}...", vmPath);

         ConfigSpec configSpec;
         try
         {
            String name = getCreateConfigSpecFutureKey(vmPath);
            configSpec = getFutureResult(name);
         }
         catch (ExecutionException e)
         {
            logger.error(e, "Error creating config spec for {0}", vmPath);
            // The first failed VM ends the whole activity with that exception; specs already read
            // are dropped and the futures of remaining VMs are not read.
            return finishExecutionException(e);
         }

         configSpecs.put(vmPath, configSpec);
         logger.trace("Got config spec for {0}: {1}", vmPath, configSpec);

      }
      return selectDatastores();
   }

   private Phase selectDatastores()
   {
      // For each VM, the helper derives a DatastoreAssignment from the requested spec and the
      // created config spec. The storage pods among its selections are gathered into a set, so a
      // pod chosen for both the home and several disks gets one placement request per VM. Example:
      // home on pod P, disk one on P, disk two on datastore D gives the set {P}.
      datastoreAssigments = new HashMap<>();
      Map<String, Set<ManagedObjectReference>> vmPathToStoragePodMoRefs =
            new HashMap<>();
      for (Entry<String, Pair<VirtualMachineSpec, ConfigInfo>> entry : vmSpecs
            .entrySet())
      {
         String vmPath = entry.getKey();
         logger.trace("Assigning datastore for {0}...", vmPath);
         VirtualMachineSpec vmSpec = entry.getValue().getLeft();
         ConfigSpec configSpec = configSpecs.get(vmPath);

         DatastoreAssignment dsAssignment =
               GetVmConfigSpecTreeDatastoreHelper.createDatastoreAssignment(
                     vmSpec, configSpec);

         Collection<DatastoreSelection> selections =
               dsAssignment.getAllSelections();
         Set<ManagedObjectReference> storagePodMoRefs = new HashSet<>();
         for (DatastoreSelection dsSelection : selections)
         {
            // Selections naming a datastore directly need no placement request and are resolved
            // later without a child activity.
            if (!dsSelection.isStoragePod())
            {
               continue;
            }
            ManagedObjectReference storagePodMoRef =
                  dsSelection.getStoragePodMoRef();
            storagePodMoRefs.add(storagePodMoRef);
         }
         vmPathToStoragePodMoRefs.put(vmPath, storagePodMoRefs);

         datastoreAssigments.put(vmPath, dsAssignment);
         logger.trace("Assigned datastore {0} for {1}", dsAssignment, vmPath);
      }
      return issueSelectDatastoreInStoragePodTokens(vmPathToStoragePodMoRefs);
   }

   private Phase issueSelectDatastoreInStoragePodTokens(
         Map<String, Set<ManagedObjectReference>> vmPathToStoragePodMoRefs)
   {
      logger.trace("Issue tokens for selecting datastores from storage pods...");

      // The total number of tokens issued is used only for the log message.
      int count = 0;
      Map<String, Map<ManagedObjectReference, URI>> vmPathToStoragePodToToken =
            new HashMap<>();
      for (Entry<String, Set<ManagedObjectReference>> entry : vmPathToStoragePodMoRefs
            .entrySet())
      {
         String vmPath = entry.getKey();
         Set<ManagedObjectReference> storagePodMoRefs = entry.getValue();

         Map<ManagedObjectReference, URI> storagePodToToken = new HashMap<>();
         for (ManagedObjectReference storagePodMoRef : storagePodMoRefs)
         {
            // Each VM and pod pair gets its own new handle, which becomes the client token of that
            // pair's selection activity.
            URI token = ActivityUtils.newHandle();
            storagePodToToken.put(storagePodMoRef, token);
         }
         vmPathToStoragePodToToken.put(vmPath, storagePodToToken);
         count += storagePodToToken.size();
      }

      logger.trace("Issued {0} tokens for selecting datastores from"
            + " storage pods", count);
      // The tokens become the argument of a separate phase, and submission happens in the step
      // after it using those same token values.
      return PHASES
            .phaseIssueSelectDatastoreInStoragePodTokensCheckpoint(vmPathToStoragePodToToken);
   }

   public Phase phaseIssueSelectDatastoreInStoragePodTokensCheckpoint(
         Map<String, Map<ManagedObjectReference, URI>> vmPathToStoragePodToToken)
   {
      // Moves straight on to submitting the selection activities.
      return selectDatastoreInStoragePods(vmPathToStoragePodToToken);
   }

   private Phase selectDatastoreInStoragePods(
         Map<String, Map<ManagedObjectReference, URI>> vmPathToStoragePodToToken)
   {
      for (Entry<String, Map<ManagedObjectReference, URI>> entry : vmPathToStoragePodToToken
            .entrySet())
      {
         String vmPath = entry.getKey();
         ConfigSpec configSpec = configSpecs.get(vmPath);
         DatastoreAssignment dsAssignment = datastoreAssigments.get(vmPath);

         Map<ManagedObjectReference, URI> storagePodToToken = entry.getValue();
         for (Entry<ManagedObjectReference, URI> storagePodAndToken : storagePodToToken
               .entrySet())
         {
            ManagedObjectReference storagePodMoRef =
                  storagePodAndToken.getKey();
            URI token = storagePodAndToken.getValue();

            // The disk device keys that the assignment maps to this pod are passed to the child
            // activity together with the config spec.
            Map<ManagedObjectReference, List<Integer>> diskDatastoreDeviceMap =
                  dsAssignment.getDiskDatastoreDeviceMap();
            List<Integer> deviceIds =
                  diskDatastoreDeviceMap.get(storagePodMoRef);

            logger.trace("Requesting selection of datastore from"
                  + " pod {0} for {1}...", storagePodMoRef, vmPath);
            // Each request carries its token, the pod, the resource pool, the host, the VM's
            // config spec, the disk keys and the VM path.
            SelectDatastoreInStoragePodActivity selectDatastoreActivity =
                  new SelectDatastoreInStoragePodActivity(token,
                        storagePodMoRef, resourcePoolMoRef, hostMoRef,
                        configSpec, deviceIds, vmPath);
            ListenableFuture<RecommendationResult> selectDatastoreFuture =
                  executor.submit(selectDatastoreActivity);
            String name =
                  getCreateSelectDatastoreFromPodFutureKey(vmPath,
                        storagePodMoRef);
            registerFuture(name, selectDatastoreFuture);
            logger.trace("Requested selection of datastore from"
                  + " pod {0} for {1}", storagePodMoRef, vmPath);
         }
      }
      // Results are collected in the next phase, once the submitted selection futures can be read.
      return PHASES.phaseSelectDatastoreInStoragePodsResult();
   }

   /**
    * Results are read by walking each assignment's selections again and rebuilding the same key
    * used at submission. Direct datastore selections feed the distinct datastore set without any
    * future.
    */
   public Phase phaseSelectDatastoreInStoragePodsResult()
   {
      Collection<String> recommendationKeys = new ArrayList<>();
      Map<String, Map<ManagedObjectReference, RecommendationResult>> vmPathToStoragePodToRecResult =
            new HashMap<>();
      Set<ManagedObjectReference> distinctDatastoreMoRefs = new HashSet<>();
      Collection<ExecutionException> executionExceptions = new ArrayList<>();
      for (Entry<String, DatastoreAssignment> entry : datastoreAssigments
            .entrySet())
      {
         Map<ManagedObjectReference, RecommendationResult> storagePodToRecResult =
               new HashMap<>();
         String vmPath = entry.getKey();

         DatastoreAssignment dsAssignment = entry.getValue();
         Collection<DatastoreSelection> selections =
               dsAssignment.getAllSelections();
         for (DatastoreSelection dsSelection : selections)
         {
            if (dsSelection.isStoragePod())
            {
               ManagedObjectReference storagePodMoRef =
                     dsSelection.getStoragePodMoRef();
               logger.trace("Get selection of datastore in {0} for {1}...",
                     storagePodMoRef, vmPath);

               String name =
                     getCreateSelectDatastoreFromPodFutureKey(vmPath,
                           storagePodMoRef);

               RecommendationResult result;
               try
               {
                  result = getFutureResult(name);
               }
               catch (ExecutionException e)
               {
                  logger.error(e, "Error selecting datastore from {0} for {1}",
                        storagePodMoRef, vmPath);
                  // Failures are collected instead of returned at once, so the remaining results
                  // are still read and their recommendation keys gathered for cancellation.
                  executionExceptions.add(e);
                  continue;
               }

               String recommendationKey = result.getKey();
               recommendationKeys.add(recommendationKey);
               storagePodToRecResult.put(storagePodMoRef, result);

               // The set gathers each recommendation's home datastore, its disk datastores when
               // present, and every directly chosen datastore. As a set, it holds each datastore
               // once, so each name is fetched once.
               distinctDatastoreMoRefs.add(result.getVmHomeDsRef());
               if (MapUtils.isNotEmpty(result.getDiskDsRefMap()))
               {
                  distinctDatastoreMoRefs.addAll(result.getDiskDsRefMap()
                        .values());
               }

               logger.trace("Got datastore {0} in pod {1} for {2}...", result
                     .getVmHomeDsRef(), storagePodMoRef, vmPath);
            }
            else if (dsSelection.isDatastore())
            {
               ManagedObjectReference datastoreMoRef =
                     dsSelection.getDatastoreMoRef();
               distinctDatastoreMoRefs.add(datastoreMoRef);
            }
         }
         vmPathToStoragePodToRecResult.put(vmPath, storagePodToRecResult);
      }
      // A single failed pod selection is enough to cancel all obtained recommendations and fail
      // the activity.
      if (executionExceptions.size() > 0)
      {
         return finishFailedSelectingDatastores(recommendationKeys,
               executionExceptions);
      }
      return getDatastoreNames(distinctDatastoreMoRefs, recommendationKeys,
            vmPathToStoragePodToRecResult);
   }

   private Phase finishFailedSelectingDatastores(
         Collection<String> recommendationKeys,
         Collection<ExecutionException> executionExceptions)
   {
      // Cancellation is submitted and registered, but the activity then finishes at once with the
      // first collected exception; the cancellation's result is not read on this path.
      CancelStorageRecommendationActivity cancelActivity =
            new CancelStorageRecommendationActivity(recommendationKeys);
      ListenableFuture<Void> cancelFuture = executor.submit(cancelActivity);
      registerFuture(CANCEL_RECOMMENDATIONS_FUTURE, cancelFuture);

      ExecutionException e = executionExceptions.iterator().next();
      return finishExecutionException(e);
   }

   @SneakyThrows
   @SuppressWarnings("unchecked")
   private Phase getDatastoreNames(
         Set<ManagedObjectReference> distinctDatastoreMoRefs,
         Collection<String> recommendationKeys,
         Map<String, Map<ManagedObjectReference, RecommendationResult>> vmPathToStoragePodToRecResult)
   {
      // The borrowed vCenter handle is returned when the try block closes, after every
      // asynchronous getName call has been issued. Each result goes to a NamedFuture keyed by the
      // datastore. @SneakyThrows lets checked exceptions from borrowing or closing propagate
      // undeclared.
      try (VcVimHandle handle = vcVimHandleFactory.borrow())
      {
         for (ManagedObjectReference datastoreMoRef : distinctDatastoreMoRefs)
         {
            logger.trace("Requesting name of datastore {0}...", datastoreMoRef);

            Datastore datastore =
                  vimActivityAdapter.createStub(Datastore.class,
                        datastoreMoRef, handle);
            String name = getDatastoreNameFutureKey(datastoreMoRef);
            Future<String> nameFuture = new NamedFuture(name);
            datastore.getName(nameFuture);

            logger.trace("Requested name of datastore {0}", datastoreMoRef);
         }
      }
      // The distinct datastore set is handed on as the collection whose names the next phase
      // reads.
      return PHASES.phaseGetDatastoreNamesResult(recommendationKeys,
            vmPathToStoragePodToRecResult, distinctDatastoreMoRefs);
   }

   public Phase phaseGetDatastoreNamesResult(
         Collection<String> recommendationKeys,
         Map<String, Map<ManagedObjectReference, RecommendationResult>> vmPathToStoragePodToRecResult,
         Collection<ManagedObjectReference> datastoreMoRefs)
   {
      Map<ManagedObjectReference, String> dsMoRefToName = new HashMap<>();
      for (ManagedObjectReference datastoreMoRef : datastoreMoRefs)
      {
         logger.trace("Get name of datastore {0}...", datastoreMoRef);

         String futureName = getDatastoreNameFutureKey(datastoreMoRef);
         // Retrieves the stub result registered under the same key used in getDatastoreNames; its
         // getName returns the fetched name.
         Datastore datastore =
               vimActivityAdapter.getResultStub(Datastore.class, futureName);

         String name = datastore.getName();
         dsMoRefToName.put(datastoreMoRef, name);

         logger.trace("Got name of datastore {0}: {1}", datastoreMoRef, name);
      }

      // Every datastore referenced by an assignment or recommendation now has a name in
      // dsMoRefToName.
      return assignDatastores(recommendationKeys, vmPathToStoragePodToRecResult,
            datastoreMoRefs, dsMoRefToName);
   }

   private Phase assignDatastores(
         Collection<String> recommendationKeys,
         Map<String, Map<ManagedObjectReference, RecommendationResult>> vmPathToStoragePodToRecResult,
         Collection<ManagedObjectReference> datastoreMoRefs,
         Map<ManagedObjectReference, String> dsMoRefToName)
   {
      // The home datastore is taken from the pod's recommendation when the VM home was placed on a
      // pod, and otherwise from the direct selection. The asserts only run when assertions are
      // enabled.
      for (Entry<String, DatastoreAssignment> entry : datastoreAssigments
            .entrySet())
      {
         String vmPath = entry.getKey();
         ConfigSpec configSpec = configSpecs.get(vmPath);
         DatastoreAssignment dsAssignment = entry.getValue();

         Map<ManagedObjectReference, RecommendationResult> storagePodToRecResult =
               vmPathToStoragePodToRecResult.get(vmPath);

         DatastoreSelection vmDatastoreSelection =
               dsAssignment.getVmDatastoreSelection();
         ManagedObjectReference vmDatastoreMoRef;

         if (vmDatastoreSelection.isStoragePod())
         {
            ManagedObjectReference storagePodMoRef =
                  vmDatastoreSelection.getStoragePodMoRef();
            RecommendationResult recResult =
                  storagePodToRecResult.get(storagePodMoRef);
            assert (recResult != null);

            vmDatastoreMoRef = recResult.getVmHomeDsRef();
            assert (vmDatastoreMoRef != null) : "Storage pod "
                  + storagePodMoRef + " was not mapped to datastore for "
                  + vmPath;
         }
         else
         {
            assert (vmDatastoreSelection.isDatastore()) : "VM home should have "
                  + "an assigned datastore";
            vmDatastoreMoRef = vmDatastoreSelection.getDatastoreMoRef();
         }
         // The reference came from the same sources that fed the distinct datastore set, so its
         // name was fetched.
         String vmDatastoreName = dsMoRefToName.get(vmDatastoreMoRef);

         logger.trace("Assigning {0} ({1}) to VM {2}...", vmDatastoreMoRef,
               vmDatastoreName, vmPath);
         // Writes the home datastore reference and name into the VM's config spec in place.
         SFVimSpecUtil.fillConfigSpec(configSpec, vmDatastoreMoRef,
               vmDatastoreName);
         logger.trace("Assigned {0} ({1}) to VM {2}", vmDatastoreMoRef,
               vmDatastoreName, vmPath);

         Map<Integer, DatastoreSelection> diskDatastoreSelectionMap =
               dsAssignment.getDiskDatastoreSelectionMap();

         // Only VirtualDisk devices in the device changes are touched. Each disk's selection is
         // looked up by device key; disks without a selection keep their current backing. Example:
         // disk key 2000 placed on pod P takes the datastore mapped to 2000 in P's recommendation.
         for (VirtualDeviceSpec deviceSpec : configSpec.getDeviceChange())
         {
            VirtualDevice device = deviceSpec.getDevice();
            if (device instanceof VirtualDisk)
            {
               DatastoreSelection diskDatastoreSelection =
                     diskDatastoreSelectionMap.get(device.getKey());
               // A selection is expected for every disk key in the device changes; the lookup
               // result is used without a null check.
               if (!diskDatastoreSelection.hasSelection())
               {
                  continue;
               }

               ManagedObjectReference diskDatastoreMoRef;
               if (diskDatastoreSelection.isStoragePod())
               {
                  ManagedObjectReference storagePodMoRef =
                        diskDatastoreSelection.getStoragePodMoRef();
                  RecommendationResult recResult =
                        storagePodToRecResult.get(storagePodMoRef);
                  assert (recResult != null);

                  diskDatastoreMoRef = recResult.getDiskDsRefMap().get(
                        device.getKey());
                  assert (diskDatastoreMoRef != null) : "Storage pod "
                        + storagePodMoRef + " was not mapped to datastore for"
                        + " disk " + device.getKey() + " on " + vmPath;
               }
               else
               {
                  diskDatastoreMoRef =
                        diskDatastoreSelection.getDatastoreMoRef();
               }
               String diskDatastoreName =
                     dsMoRefToName.get(diskDatastoreMoRef);

               logger.debug("Assigning {0} ({1}) to disk {2} on VM {3}",
                     diskDatastoreMoRef, diskDatastoreName, device.getKey(),
                     vmPath);
               // Writes the chosen datastore and its name into the disk's backing in the device
               // spec.
               SFVimSpecUtil.fillVirtualDiskBacking(false,
                     deviceSpec, diskDatastoreMoRef, diskDatastoreName);
            }
         }
      }

      // Recommendations obtained from pods are released before finishing; with none, the patched
      // specs are returned directly.
      if (recommendationKeys.size() > 0)
      {
         return cancelRecommendations(recommendationKeys);
      }
      return finish(configSpecs);
   }

   private Phase cancelRecommendations(Collection<String> recommendationKeys)
   {
      logger.trace("Request cancellation of recommendations {0}...",
            recommendationKeys);
      CancelStorageRecommendationActivity cancelActivity =
            new CancelStorageRecommendationActivity(recommendationKeys);
      ListenableFuture<Void> cancelFuture = executor.submit(cancelActivity);
      registerFuture(CANCEL_RECOMMENDATIONS_FUTURE, cancelFuture);
      logger.trace("Requested cancellation of recommendations {0}",
            recommendationKeys);
      return PHASES.phaseCancelRecommendationsResult(recommendationKeys);
   }

   public Phase phaseCancelRecommendationsResult(
         Collection<String> recommendationKeys)
   {
      try
      {
         // The result is only waited on. A failed cancellation is logged as a warning and does not
         // fail the activity, because the specs are already complete.
         getFutureResult(CANCEL_RECOMMENDATIONS_FUTURE);
      }
      catch (ExecutionException e)
      {
         logger.warn(e, "Failed to cancel recommendations {0}",
               recommendationKeys);
      }
      // Finishes with the same specs that assignDatastores filled in.
      return finish(configSpecs);
   }
}
