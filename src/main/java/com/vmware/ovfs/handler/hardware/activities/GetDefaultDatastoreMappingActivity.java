/*
 * Works out the default datastore mapping for an OVF import: which datastores and storage pods the
 * target can use, and which storage profiles and disk provisioning types are available. It is a
 * chain of phases. Each phase starts a vCenter, SPBM or privilege-check request, registers its
 * future under a string key, and names the next phase, which reads that future back under the same
 * key. Results pass between phases through shared fields: the host set, the datastore maps, the
 * reasons a datastore is unusable, the pod membership and the profile map. Those fields must be
 * filled in the order the chain runs. The chain ends with finish, carrying either a
 * DatastoreMappingInfo or an error. The SPBM branch is skipped when the compute resource reports
 * storage profiles as disabled.
 */
package com.vmware.ovfs.handler.hardware.activities;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovf.handler.vmw.StorageGroupSectionElement;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.authz.HasPrivilegesActivity;
import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.ovfs.util.VimUtil;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.DatastoreDiskGroup;
import com.vmware.vcenter.ovf.DatastoreMappingParams;
import com.vmware.vcenter.ovf.DatastoreTarget;
import com.vmware.vcenter.ovf.DatastoreTarget.InaccessibleReason;
import com.vmware.vcenter.ovf.DiskProvisioningType;
import com.vmware.vcenter.ovf.StorageProfileTarget;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vim.binding.impl.pbm.placement.PlacementHubImpl;
import com.vmware.vim.binding.impl.pbm.profile.ResourceTypeImpl;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile.ProfileCategoryEnum;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.StorageResourceManager.PodStorageDrsEntry;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmHandle;
import com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmUtil;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.util.PmemUtil;
import com.vmware.vsphere.vcde.vspheremgmt.vim.RetrieveResultBlockingFuture;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Determines default datastore mapping parameters
 */
@TransientActivity
public class GetDefaultDatastoreMappingActivity extends SimpleActivity<DatastoreMappingInfo> {

   private static final Logger logger = LoggerHelper.getLogger(GetDefaultDatastoreMappingActivity.class);

   /**
    * Each call such as PHASES.phaseGetDatastoresResult() yields the Phase to run next, rather than
    * running that method at once.
    */
   private static final GetDefaultDatastoreMappingActivity PHASES = Phases.of(GetDefaultDatastoreMappingActivity.class);
   /**
    * Future keys. The key given to registerFuture in one phase must match the key given to
    * getFutureResult in the next phase, or the result cannot be found.
    */
   private static final String DATASTORES_FUTURE = "datastores";
   private static final String RESOURCE_POOL_HOSTS_FUTURE = "resourcePoolHosts";
   private static final String NO_DS_ACCESS_PRIVILEGE_FUTURE = "dsHasNoAccess";
   private static final String ALLOCATE_SPACE_PRIVILEGE_FUTURE = "canAllocateSpace";
   private static final String STORAGE_PODS_FUTURE = "storagePods";
   private static final String NO_POD_ACCESS_PRIVILEGE_FUTURE = "podHasNoAccess";
   private static final String COMPUTE_RESOURCE_FUTURE = "computeResource";
   private static final String PROVISIONING_TYPES_FUTURE = "provisioningTypes";
   private static final String COMPUTE_RESOURCE_CONFIG_FUTURE = "computeResourceConfig";
   private static final String ALL_STORAGE_PROFILES_FUTURE = "getAllStorageProfiles";
   /**
    * One hub query future is registered per storage profile, keyed by this prefix plus the
    * profile's unique id (see getFutureKey).
    */
   private static final String QUERY_MATCHING_HUB_FUTURE_PREFIX = "queryMatchingHub-";
   private static final String GET_AVAILABLE_STORAGE_PROFILE_FUTURE = "getAvailableStorageProfile";
   private static final String CHECK_USER_VMCRYPT_NEW_PRIVILEGES_FUTURE =
         "checkUserVmcryptNewPrivileges";
   private static final String GET_VMCRYPT_CAPABLE_STORAGE_PROFILES_FUTURE =
         "getVmcryptCapableStorageProfiles";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private SpbmHandleFactory spbmHandleFactory;

   @Autowired
   private SpbmUtil spbmUtil;

   @Autowired
   private VimUtil vimUtil;

   /**
    * Runs the sub-activities (privilege checks, provisioning types, encryption-capable profiles)
    * and hands back ListenableFutures, which are registered under the keys above.
    */
   @Autowired
   private SimpleActivityExecutor executor;

   private TargetInfo targetInfo;
   // Moref to the requsted RP or cluster or host
   private ManagedObjectReference rpMoref;
   // Moref to the requested host, or null if the import is to a cluster or RP
   private ManagedObjectReference hostMoref;
   // Moref to CR, i.e. a cluster or the host system
   private ManagedObjectReference crMoref;
   /**
    * Supplies the StorageGroupSection elements that become the default disk groups, and is passed
    * to the provisioning-type sub-activity.
    */
   private EnvelopeElement envelope;

   // Datastores accessible from the target RP or host, if specified
   private Map<ManagedObjectReference, String> datastores;
   // PMEM datastores accessible from the target RP or host, if specifiec
   private Map<ManagedObjectReference, String> pmemDatastores;
   // Set of hosts in RP
   private Set<ManagedObjectReference> rpHosts;
   // Datastores not accessible on RP
   private Set<ManagedObjectReference> unviewableDatastores;
   // Datastores not usable on RP
   private Multimap<ManagedObjectReference, DatastoreTarget.InaccessibleReason> unusableDatastores;
   /**
    * Filled from the provisioning-type sub-activity. Its first element becomes the default
    * provisioning type for the params and for every disk group.
    */
   private List<DiskProvisioningType> provisioningTypes;
   /**
    * Built from SPBM retrieveContent, keyed by ProfileId. Encryption-capable profiles are removed
    * from it when the user lacks the EncryptNew privilege somewhere.
    */
   private Map<ProfileId, Profile> availableProfileMap;
   /**
    * Maps datastore, PMEM datastore or pod morefs to the unique ids of the profiles whose matching
    * hubs include them. Each list holds no duplicate ids, and after recordProfile no list is
    * empty.
    */
   private Map<ManagedObjectReference, List<String>> dsMorefToStorageProfileIds =
         new HashMap<>();

   // Storage pods not accessible on RP
   private Set<ManagedObjectReference> unviewableStoragePods;
   // Storage pods accessible from the target RP
   private Map<ManagedObjectReference, String> storagePods;
   // Datastores that do not belong to a pod
   private Map<ManagedObjectReference, String> standaloneDatastores;
   // Map of datastore moref to the moref of the pod it is in
   private Map<ManagedObjectReference, ManagedObjectReference> datastoreToPod;
   // Flag denoting whether storage profiles are enabled on the compute resouce
   private Boolean storageProfilesEnabled;

   /**
    * Resolves the target and optional host ids into morefs up front. The target id must resolve to
    * a moref, while the host id may be absent, which means a cluster or resource pool import.
    */
   public GetDefaultDatastoreMappingActivity(OvfParamsContext ctx) {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.targetInfo = ctx.getTargetInfo();
      this.rpMoref = IdUtils.getMoRef(targetInfo.getTargetId());
      this.hostMoref = IdUtils.getMoRefAllowNull(targetInfo.getHostSystemId());
      this.envelope = ctx.getEnvelope();
   }

   /**
    * Leaves every field unset; the constructor that takes OvfParamsContext is the one that fills
    * targetInfo, rpMoref, hostMoref and the envelope.
    */
   public GetDefaultDatastoreMappingActivity() {
   }

   /**
    * Chooses between the host-rooted and pool-rooted paths: the single-host host set, the
    * datastore traversal root, and the entities checked for EncryptNew.
    */
   private boolean isImportToSpecificHost() {
      if (this.hostMoref != null) {
         return true;
      }
      return false;
   }

   @Override
   @SneakyThrows
   public Phase phaseBegin() {
      // Asks the resource pool for its owner, the cluster or standalone host. The owner's moref is
      // later needed for host retrieval, provisioning types and the SPBM-enabled flag.
      logger.trace("Requesting compute resource for {0}...", rpMoref);

      // The VIM handle is closed when the try block ends. The future registered inside it is read
      // in the next phase.
      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         ResourcePool resourcePool =
               handle.getManagedObject(ResourcePool.class, rpMoref);
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();
         resourcePool.getOwner(future);
         registerFuture(COMPUTE_RESOURCE_FUTURE, future);
      }
      logger.trace("Requested compute resource for {0}", rpMoref);
      return PHASES.phaseGetComputeResourceResult();
   }

   public Phase phaseGetComputeResourceResult() {
      logger.trace("Get compute resource for {0}...", rpMoref);
      try {
         // crMoref is set here and nowhere else. Every later phase that passes crMoref depends on
         // this phase having succeeded.
         crMoref = getFutureResult(COMPUTE_RESOURCE_FUTURE);
      } catch (ExecutionException e) {
         logger.error(e.getCause(), "Failed to get compute resource for {0}", rpMoref);
         return finishExecutionException(e);
      }
      logger.trace("Got compute resource for {0}: {1}", rpMoref, crMoref);
      return getResourcePoolHosts();
   }

   /**
    * Rebuilds rpHosts from scratch. extractDatastores reads this set to decide whether a datastore
    * is mounted read-only from the target's hosts.
    */
   private Phase getResourcePoolHosts() {
      rpHosts = new HashSet<>();
      // For a single-host import, the set is just that host and no property collector call is
      // made, so control goes straight to datastore retrieval.
      if (isImportToSpecificHost()) {
         logger.trace("Adding single host {0} to resource pool host set...", hostMoref);
         this.rpHosts.add(hostMoref);
         return getDataStores();
      }
      logger.trace("Retrieving hosts for cluster {0}...", crMoref);
      // For a cluster or resource pool, every host of the compute resource is collected, not only
      // hosts tied to the pool.
      PropertyCollector.FilterSpec filterSpec =
            DatastorePropertyCollectorSpecs.getResourcePoolHostsFilterSpec(crMoref);

      retrieveProperties(filterSpec, RESOURCE_POOL_HOSTS_FUTURE);
      logger.trace("Finish getting hosts for {0}", crMoref);
      return PHASES.phaseGetResourcePoolHostsResult();
   }

   public Phase phaseGetResourcePoolHostsResult() {
      try {
         logger.trace("Get resource pool hosts via PropertyCollector...");
         RetrieveResult result = getFutureResult(RESOURCE_POOL_HOSTS_FUTURE);
         // A null result leaves rpHosts empty. Then every datastore with mount data is recorded as
         // READ_ONLY, because the mount loop in extractDatastores skips every host and
         // readOnlyMount keeps its initial true.
         if (result != null) {
            ObjectContent[] objects = result.getObjects();
            if (objects != null) {
               for (ObjectContent object : objects) {
                  rpHosts.add(object.getObj());
               }
            }
         } else {
            logger.warn("Could not find any hosts in compute resource {0}", rpMoref);
         }
         logger.trace("Got resource pool hosts via PropertyCollector: {0}", result);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error(cause, "PropertyCollector retrievePropertiesEx call failed");
         // Property collector failures are mapped to a vAPI error, so a vanished object becomes
         // NotFound instead of a generic unexpected error.
         com.vmware.vapi.std.errors.Error error = mapRetrievePropertiesExFault(cause);
         return finish(error);
      }
      return getDataStores();
   }

   /**
    * @return {@link Phase} to determine datastores accessible
    * from target to get default datastore mapping params
    */
   public Phase getDataStores() {
      TraversalSpec traversalSpec;
      ManagedObjectReference rootObject;
      if (isImportToSpecificHost()) {
         traversalSpec = DatastorePropertyCollectorSpecs.getDatastoresForHostTraversal();
         rootObject = hostMoref;
      } else {
         traversalSpec = DatastorePropertyCollectorSpecs.getDatastoresForResourcePoolTraversal();
         rootObject = rpMoref;
      }
      FilterSpec filterSpec = DatastorePropertyCollectorSpecs
            .getDatastoresFilterSpec(traversalSpec, rootObject);
      logger.trace("Requesting datastores in {0}...", rootObject);

      retrieveProperties(filterSpec, DATASTORES_FUTURE);
      logger.trace("Requested datastores in {0}", rootObject);
      return PHASES.phaseGetDatastoresResult();
   }

   @SneakyThrows
   private void retrieveProperties(
         PropertyCollector.FilterSpec filterSpec, String futureName) {
      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         PropertyCollector propertyCollector = handle.getServiceStubFactory().getPropertyCollector();

         RetrieveResultBlockingFuture future = new RetrieveResultBlockingFuture(propertyCollector);
         PropertyCollector.RetrieveOptions retrieveOptions = new PropertyCollector.RetrieveOptions();
         propertyCollector
               .retrievePropertiesEx(new FilterSpec[] { filterSpec }, retrieveOptions, future);
         registerFuture(futureName, future);
      }
   }

   public Phase phaseGetDatastoresResult() {
      try {
         logger.trace("Get datastores via PropertyCollector...");
         RetrieveResult ret = getFutureResult(DATASTORES_FUTURE);
         logger.trace("Got datastores via PropertyCollector: {0}", ret);
         extractDatastores(ret);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error(cause, "PropertyCollector retrievePropertiesEx call failed");
         com.vmware.vapi.std.errors.Error error = mapRetrievePropertiesExFault(cause);
         return finish(error);
      }
      // Datastores must be extracted before the privilege checks, because getDatastoreEntityUris
      // reads the datastores map this call fills.
      return determineNoAccessDatastores();
   }

   /**
    * Resets datastores, pmemDatastores and unusableDatastores on each call. A null result leaves
    * all three empty, and the later phases then work with no datastores.
    */
   private void extractDatastores(RetrieveResult result) {
      this.datastores = new HashMap<>();
      this.pmemDatastores = new HashMap<>();
      this.unusableDatastores = HashMultimap.create();
      if (result == null) {
         logger.debug("No matching objects for datastores retrieval");
         return;
      }

      String datastoreType = VdcsUtil.getWsdlName(Datastore.class);
      for (ObjectContent object : result.getObjects()) {
         ManagedObjectReference moref = object.getObj();
         // The traversal can return objects of other types along the path, so only Datastore
         // morefs are kept.
         if (!datastoreType.equals(moref.getType())) {
            continue;
         }
         String datastoreName = (String) getPropertyValue(object, "name");
         // An object with no name or no summary is dropped entirely: it is added to no map and
         // gets no reason.
         if (datastoreName == null) {
            continue;
         }
         Datastore.Summary summary = (Datastore.Summary) getPropertyValue(object, "summary");
         if (summary == null) {
            continue;
         }
         // Not connected and maintenance mode are alternatives: an inaccessible datastore never
         // also gets MAINTENANCE_MODE. Both are recorded before the host-mount check, so a
         // datastore later skipped for lacking mount data still keeps its reason.
         if (!summary.isAccessible()) {
            logger.debug("Datastore {0} ({1}) is not connected", datastoreName, moref);
            unusableDatastores.put(moref, DatastoreTarget.InaccessibleReason.NOT_CONNECTED);
         } else if (!Datastore.Summary.MaintenanceModeState.normal.name()
               .equals(summary.getMaintenanceMode())) {
            logger.debug("Datastore {0} ({1}) is in maintenance mode", datastoreName,
                  moref);
            unusableDatastores.put(moref, DatastoreTarget.InaccessibleReason.MAINTENANCE_MODE);
         }

         Datastore.HostMount[] hosts = (Datastore.HostMount[]) getPropertyValue(object, "host");
         if (hosts == null) {
            continue;
         }
         // Starts as true and stays true only if every mount from a host in rpHosts is readOnly.
         // For example, with target hosts A (readOnly) and B (readWrite), the flag becomes false
         // once B is seen, and the loop stops. Mounts from hosts outside rpHosts are ignored, so a
         // datastore not mounted by any target host also counts as read-only.
         boolean readOnlyMount = true;
         for (Datastore.HostMount host : hosts) {
            if (!rpHosts.contains(host.getKey())) {
               continue;
            }
            MountInfo mountInfo = host.getMountInfo();
            readOnlyMount &= MountInfo.AccessMode.readOnly.name().equals(mountInfo.getAccessMode());
            if (!readOnlyMount) {
               break;
            }
         }
         if (readOnlyMount) {
            logger.debug("Datastore {0} ({1}) is read-only mounted",
                  datastoreName, moref);
            unusableDatastores.put(moref, DatastoreTarget.InaccessibleReason.READ_ONLY);
         }

         // check for PMEM Storage type
         if (PmemUtil.isPmemDatastoreType(summary.getType())) {
            logger.debug("Datastore {0} ({1}) is a PMEM datastore", datastoreName,
                  moref);
            // PMEM datastores are kept apart from datastores, so they get no privilege checks, no
            // pod membership and no DatastoreTarget. They are used only as SPBM placement hubs and
            // when recording profiles.
            pmemDatastores.put(moref, datastoreName);
         } else {
            datastores.put(moref, datastoreName);
         }
      }
   }

   /**
    * Get the URI ids of the datastores that may be used by the import
    *
    * @return URI ids of the datastores
    */
   private Collection<URI> getDatastoreEntityUris() {
      // Reads the datastores map at call time. After removeNoAccessDatastores, later callers
      // therefore see only the viewable non-PMEM datastores.
      Set<ManagedObjectReference> dsMorefs = this.datastores.keySet();
      Collection<URI> entityUris = IdUtils.morefToUris(dsMorefs);
      return entityUris;
   }

   private Phase determineNoAccessDatastores() {
      Collection<URI> entityUris = getDatastoreEntityUris();
      logger.trace("Request read accessibility among {0}...", entityUris);
      // Asks whether the user has System.Read on each datastore. The answer decides which
      // datastores are removed outright.
      HasPrivilegesActivity activity = new HasPrivilegesActivity(entityUris, "System.Read");
      ListenableFuture<Map<URI, Boolean>> future = executor.submit(activity);
      registerFuture(NO_DS_ACCESS_PRIVILEGE_FUTURE, future);
      logger.trace("Requested read accessibility among {0}", entityUris);
      return PHASES.phaseDetermineNoAccessDatastoresResult();
   }

   public Phase phaseDetermineNoAccessDatastoresResult() {
      Map<URI, Boolean> entityUriToAccess;
      logger.trace("Get read accessibility...");
      try {
         entityUriToAccess = getFutureResult(NO_DS_ACCESS_PRIVILEGE_FUTURE);
      } catch (ExecutionException e) {
         logger.error(e.getCause(), "Error determining no-access for datastores");
         return finishExecutionException(e);
      }
      logger.trace("Got read accessibility: {0}", entityUriToAccess);
      return removeNoAccessDatastores(entityUriToAccess);
   }

   private Phase removeNoAccessDatastores(Map<URI, Boolean> entityUriToAccess) {
      // Stored because extractStoragePods uses the same idea for pods. Here a datastore without
      // read access is removed from datastores, though any reason already recorded for it stays in
      // unusableDatastores.
      this.unviewableDatastores = getHavingFalse(entityUriToAccess);
      if (this.unviewableDatastores.size() > 0) {
         logger.debug("Removing unviewable datastores {0}", this.unviewableDatastores);
         for (ManagedObjectReference moref : unviewableDatastores) {
            String datastoreName = this.datastores.remove(moref);
            logger.debug("Removing unaccessible datastores (permissions) {0} ({1})", datastoreName, moref);
         }
      }
      return determineCanAllocateSpaceOnDatastores();
   }

   /**
    * Get the moREfs from an entity to access map for all entities
    * that have false for access.
    *
    * @param entityUriToAccess Entity to access map
    * @return Entities with false access
    */
   private static Set<ManagedObjectReference> getHavingFalse(Map<URI, Boolean> entityUriToAccess) {
      Set<ManagedObjectReference> result = new HashSet<>();
      for (Map.Entry<URI, Boolean> entry : entityUriToAccess.entrySet()) {
         if (Boolean.FALSE.equals(entry.getValue())) {
            URI entityUri = entry.getKey();
            ManagedObjectReference moref = IdUtils.getMoRef(entityUri);
            result.add(moref);
         }
      }
      return result;
   }

   private Phase determineCanAllocateSpaceOnDatastores() {
      Collection<URI> entityUris = getDatastoreEntityUris();
      logger.trace("Requesting allocability among {0}...", entityUris);
      // Unlike the read check, a missing AllocateSpace privilege keeps the datastore listed: it
      // only adds NO_ALLOCATE_RIGHT, so the target comes out inaccessible with that reason.
      HasPrivilegesActivity activity = new HasPrivilegesActivity(entityUris, "Datastore.AllocateSpace");
      ListenableFuture<Map<URI, Boolean>> future = executor.submit(activity);
      registerFuture(ALLOCATE_SPACE_PRIVILEGE_FUTURE, future);
      logger.trace("Requested allocability among {0}", entityUris);
      return PHASES.phaseGetCanAllocateSpaceResult();
   }

   public Phase phaseGetCanAllocateSpaceResult() {
      Map<URI, Boolean> entityUriToAccess;
      logger.trace("Get allocability...");
      try {
         entityUriToAccess = getFutureResult(ALLOCATE_SPACE_PRIVILEGE_FUTURE);
      } catch (ExecutionException e) {
         logger.error(e.getCause(), "Error determining can-allocate for datastores");
         return finishExecutionException(e);
      }
      logger.trace("Got allocability: {0}", entityUriToAccess);
      return recordCannotAllocateSpaceDatastores(entityUriToAccess);
   }

   private Phase recordCannotAllocateSpaceDatastores(Map<URI, Boolean> entityUriToAccess) {
      for (Map.Entry<URI, Boolean> entry : entityUriToAccess.entrySet()) {
         if (Boolean.FALSE.equals(entry.getValue())) {
            URI entityUri = entry.getKey();
            ManagedObjectReference moref = IdUtils.getMoRef(entityUri);
            logger.debug("Missing permission to allocate space on {0}", moref);
            unusableDatastores.put(moref, DatastoreTarget.InaccessibleReason.NO_ALLOCATE_RIGHT);
         }
      }
      return retrieveStoragePods();
   }

   private Phase retrieveStoragePods() {
      logger.trace("Requesting storage pods in {0}...", rpMoref);
      // Pods are always looked up under the resource pool moref, even for a single-host import.
      FilterSpec filterSpec = DatastorePropertyCollectorSpecs.getStoragePodsFilterSpec(rpMoref);
      retrieveProperties(filterSpec, STORAGE_PODS_FUTURE);
      logger.trace("Requested storage pods in {0}", rpMoref);
      return PHASES.phaseGetStoragePodResult();
   }

   public Phase phaseGetStoragePodResult() {
      logger.trace("Get storage pods...");
      RetrieveResult result;
      try {
         result = getFutureResult(STORAGE_PODS_FUTURE);
         logger.debug("PropertyCollector retrievePropertiesEx call returned: {0}", result);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error(cause, "PropertyCollector retrievePropertiesEx call failed");
         com.vmware.vapi.std.errors.Error error = mapRetrievePropertiesExFault(cause);
         return finish(error);
      }
      logger.trace("Got storage pods - property collector result: {0}", result);
      return determineNoAccessStoragePods(result);
   }

   private Phase determineNoAccessStoragePods(RetrieveResult result) {
      Collection<ManagedObjectReference> podMorefs;
      // A null result gives an empty pod collection. The privilege activity is still submitted,
      // and the chain continues with no pods.
      if (result != null) {
         ObjectContent[] objects = result.getObjects();
         podMorefs = new ArrayList<ManagedObjectReference>(objects.length);
         for (ObjectContent object : objects) {
            ManagedObjectReference moref = object.getObj();
            podMorefs.add(moref);
         }
      } else {
         podMorefs = Collections.emptySet();
      }

      Collection<URI> entityUris = IdUtils.morefToUris(podMorefs);
      logger.trace("Requesting read accessibility among pods {0}...", entityUris);
      HasPrivilegesActivity activity = new HasPrivilegesActivity(entityUris, "System.Read");
      ListenableFuture<Map<URI, Boolean>> future = executor.submit(activity);
      registerFuture(NO_POD_ACCESS_PRIVILEGE_FUTURE, future);
      logger.trace("Requested read accessibility among pods {0}", entityUris);
      // The raw pod result is passed as a phase argument rather than stored in a field, and is
      // unpacked only after read access is known.
      return PHASES.phaseDetermineNoAccessStoragePodsResult(result);
   }

   public Phase phaseDetermineNoAccessStoragePodsResult(RetrieveResult result) {
      logger.trace("Get read accessibility for storage pods...");
      Map<URI, Boolean> entityUriToAccess;
      try {
         entityUriToAccess = getFutureResult(NO_POD_ACCESS_PRIVILEGE_FUTURE);
      } catch (ExecutionException e) {
         logger.error(e.getCause(), "Failed to get read-access info for pods");
         return finishExecutionException(e);
      }
      logger.trace("Got read accessibility for storage pods: {0}", entityUriToAccess);
      return recordAccessibleStoragePods(result, entityUriToAccess);
   }

   private Phase recordAccessibleStoragePods(RetrieveResult result,
         Map<URI, Boolean> entityUriToAccess) {
      // The order matters here. unviewableStoragePods must be set before extractStoragePods reads
      // it, and datastoreToPod must exist before determineUnusableStoragePods and the standalone
      // split below.
      this.unviewableStoragePods = getHavingFalse(entityUriToAccess);
      extractStoragePods(result);
      determineUnusableStoragePods();
      standaloneDatastores = new HashMap<>();
      // Standalone datastores are the viewable non-PMEM datastores not claimed by any kept pod.
      // Pod members are offered through their pod, and separately as SDRS-enabled datastores.
      for (Map.Entry<ManagedObjectReference, String> entry : this.datastores.entrySet()) {
         ManagedObjectReference moref = entry.getKey();
         String datastoreName = entry.getValue();
         if (datastoreToPod.containsKey(moref)) {
            logger.debug("Skipping storage pod datastore {0} ({1})", datastoreName, moref);
            continue;
         }
         logger.debug("Adding standalone datastore {0} ({1})", datastoreName, moref);
         standaloneDatastores.put(moref, datastoreName);
      }
      // The provisioning-type request and the compute resource config request are both started
      // here, and both are read in phaseGetComputeResourceConfigResult.
      getProvisioningTypes(crMoref);
      return getComputeResourceConfig(crMoref);
   }

   /**
    * A pod is kept only if it is a StoragePod, is viewable, has a name and a DRS entry, has
    * Storage DRS enabled on its pod config, and has at least one child datastore.
    */
   private void extractStoragePods(RetrieveResult result) {
      storagePods = new HashMap<>();
      datastoreToPod = new HashMap<>();
      if (result == null) {
         logger.debug("No matching objects for storage pods retrieval");
         return;
      }

      String storagePodType = VdcsUtil.getWsdlName(StoragePod.class);
      for (ObjectContent object : result.getObjects()) {
         ManagedObjectReference moref = object.getObj();
         if (!storagePodType.equals(moref.getType())) {
            continue;
         }
         if (unviewableStoragePods.contains(moref)) {
            logger.debug("Pod {0} is not viewable, skipping", moref);
            continue;
         }
         String storagePodName = (String) getPropertyValue(object, "name");
         if (storagePodName == null) {
            logger.debug("No name on pod {0}, skipping", moref);
            continue;
         }
         PodStorageDrsEntry podStorageDrsEntry =
               (PodStorageDrsEntry) getPropertyValue(object, "podStorageDrsEntry");
         if (podStorageDrsEntry == null) {
            continue;
         }
         if (!podStorageDrsEntry.getStorageDrsConfig().getPodConfig().isEnabled()) {
            logger.debug("Skipping non enabled storage pod {0} ({1})", storagePodName, moref);
            continue;
         }
         ManagedObjectReference[] childEntities =
               (ManagedObjectReference[]) getPropertyValue(object, "childEntity");
         if (childEntities == null) {
            continue;
         }
         if (childEntities.length == 0) {
            logger.debug("Skipping empty storage pod {0} ({1})", storagePodName, moref);
            continue;
         }
         // The |= scan checks every child without stopping early. One child present in datastores,
         // meaning viewable and non-PMEM, is enough to keep the pod.
         boolean hasAccessibleDatastore = false;
         for (ManagedObjectReference datastore : childEntities) {
            hasAccessibleDatastore |= this.datastores.containsKey(datastore);
         }
         if (!hasAccessibleDatastore) {
            logger.debug("Skipping storage pod {0} with no accessible datastores", moref);
            continue;
         }
         // Every child is mapped to the pod, including children not in datastores. Those children
         // still become placement hubs and take part in the pod usability check.
         for (ManagedObjectReference childEntity : childEntities) {
            datastoreToPod.put(childEntity, moref);
         }
         logger.debug("Adding storage pod {0}: {1}", storagePodName, moref);
         storagePods.put(moref, storagePodName);
      }
   }

   /**
    * A pod gets the union of its unusable children's reasons, then loses them all if any child has
    * no recorded reason. For example, pod P with D1 READ_ONLY and D2 clean ends usable, while D1
    * READ_ONLY and D2 NOT_CONNECTED leave P with both reasons. A child with no entry in
    * unusableDatastores counts as usable.
    */
   private void determineUnusableStoragePods() {
      Set<ManagedObjectReference> podsHavingUsableDs = new HashSet<>();
      for (Map.Entry<ManagedObjectReference, ManagedObjectReference> entry : datastoreToPod.entrySet()) {
         ManagedObjectReference dsMoref = entry.getKey();
         ManagedObjectReference podMoref = entry.getValue();
         Collection<DatastoreTarget.InaccessibleReason> reasons = unusableDatastores.get(dsMoref);
         // HashMultimap keeps each reason once per pod, so two children sharing a reason add it a
         // single time.
         if (reasons.size() > 0) {
            for (DatastoreTarget.InaccessibleReason reason : reasons) {
               unusableDatastores.put(podMoref, reason);
            }
         } else {
            podsHavingUsableDs.add(podMoref);
         }
      }
      // Clearing is done in a second loop after all reasons are added. A usable child seen early
      // in the first loop is therefore not undone by an unusable child seen later.
      for (ManagedObjectReference podMoref : podsHavingUsableDs) {
         unusableDatastores.removeAll(podMoref);
      }
   }

   /**
    * Only submits the sub-activity and registers its future. The result is read together with the
    * compute resource config.
    */
   private void getProvisioningTypes(ManagedObjectReference crMoref) {
      logger.trace("Requesting valid provisioning types...");
      GetDiskProvisioningTypesComputeResourceActivity activity =
            new GetDiskProvisioningTypesComputeResourceActivity(targetInfo, envelope, crMoref, hostMoref);
      ListenableFuture<List<DiskProvisioningType>> future = executor.submit(activity);
      registerFuture(PROVISIONING_TYPES_FUTURE, future);
      logger.trace("Requested valid provisioning types");
   }

   @SneakyThrows
   private Phase getComputeResourceConfig(ManagedObjectReference crMoref) {
      logger.trace("Requesting config for {0}...", crMoref);
      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         ComputeResource computeResource =
               handle.getManagedObject(ComputeResource.class, crMoref);
         BlockingFuture<ComputeResource.ConfigInfo> future = new BlockingFuture<>();
         computeResource.getConfigurationEx(future);
         registerFuture(COMPUTE_RESOURCE_CONFIG_FUTURE, future);
      }
      logger.trace("Requested config for {0}", crMoref);
      return PHASES.phaseGetComputeResourceConfigResult(crMoref);
   }

   public Phase phaseGetComputeResourceConfigResult(ManagedObjectReference crMoref) {
      // Provisioning types are read before the config. A failure of either request ends the whole
      // activity.
      logger.trace("Get disk provisioning types for {0}...", targetInfo);
      try {
         provisioningTypes = getFutureResult(PROVISIONING_TYPES_FUTURE);
      } catch (ExecutionException e) {
         logger.error(e.getCause(), "Failed to get provisioning types for {0}", targetInfo);
         return finishExecutionException(e);
      }
      logger.trace("Got disk provisioning types for {0}", targetInfo);

      logger.trace("Get config for {0}...", crMoref);

      ComputeResource.ConfigInfo configInfo;
      try {
         configInfo = getFutureResult(COMPUTE_RESOURCE_CONFIG_FUTURE);
      } catch (ExecutionException e) {
         logger.error(e.getCause(), "Failed to get config info for compute resource {0}", crMoref);
         return finishExecutionException(e);
      }
      logger.trace("Got config for {0}: {1}", crMoref, configInfo);
      // Boxed Boolean because the config may carry no value. handleSpbmEnablement treats TRUE,
      // FALSE and null differently.
      Boolean spbmEnabled = configInfo.getSpbmEnabled();
      return handleSpbmEnablement(crMoref, spbmEnabled);
   }

   /**
    * Stores the flag as received, null included, so the params report exactly what the config
    * said. Only an explicit FALSE skips the SPBM queries; null is handled as enabled.
    */
   private Phase handleSpbmEnablement(ManagedObjectReference crMoref, Boolean spbmEnabled) {
      this.storageProfilesEnabled = spbmEnabled;
      if (Boolean.TRUE.equals(spbmEnabled)) {
         logger.debug("Storage profiles are enabled for {0}", crMoref);
         return getAllStorageProfileIds();
      }
      if (Boolean.FALSE.equals(spbmEnabled)) {
         logger.debug("Storage profiles are not enabled for {0}", crMoref);
         return finishStorageProfileDisabled();
      }
      return unknownStorageProfileEnablement(crMoref);
   }

   private Phase unknownStorageProfileEnablement(ManagedObjectReference crMoref) {
      logger.warn("No information about storage profile enablement for {0}, assuming yes",
            crMoref);
      return getAllStorageProfileIds();
   }

   private Phase finishStorageProfileDisabled() {
      // With profiles disabled, the params carry no profiles, every datastore target gets an empty
      // profile list, and no encryption check runs. The local map hides the field of the same
      // name.
      Set<Profile> availableProfiles = Collections.emptySet();
      Map<ManagedObjectReference, List<String>> dsMorefToStorageProfileIds = Collections.emptyMap();
      DatastoreMappingInfo mappingInfo = createMappingInfo(availableProfiles, dsMorefToStorageProfileIds);
      return finish(mappingInfo);
   }

   @SneakyThrows
   private Phase getAllStorageProfileIds() {
      try (SpbmHandle spbmHandle = spbmHandleFactory.borrowSpbmHandle()) {
         logger.trace("Requesting all storage profiles...");
         ProfileManager manager = spbmUtil.getProfileManager(spbmHandle);
         // Asks for requirement profiles of the storage resource type only. The returned ids start
         // the per-profile hub queries.
         ResourceType resourceType = new ResourceTypeImpl(ResourceTypeEnum.STORAGE.toString());
         BlockingFuture<ProfileId[]> future = new BlockingFuture<>();
         manager.queryProfile(resourceType, ProfileCategoryEnum.REQUIREMENT.name(), future);
         registerFuture(ALL_STORAGE_PROFILES_FUTURE, future);
         logger.trace("Requested all storage profiles");
         return PHASES.phaseGetAllStorageProfileIdsResult();
      }
   }

   public Phase phaseGetAllStorageProfileIdsResult() {
      logger.trace("Get all storage profiles...");
      ProfileId[] profileIdsArray = null;
      try {
         profileIdsArray = getFutureResult(ALL_STORAGE_PROFILES_FUTURE);
      } catch (ExecutionException e) {
         logger.error(e.getCause(), "Error from SPBM in getting storage profiles");
         return finishExecutionException(e);
      }

      Collection<ProfileId> profileIds;
      // A null answer becomes an empty collection. getHubsPerStorageProfile then registers no hub
      // futures and goes on with no available profiles.
      if (profileIdsArray != null) {
         profileIds = Arrays.asList(profileIdsArray);
      } else {
         profileIds = Collections.emptySet();
      }
      logger.trace("Got all storage profiles: {0}", profileIds);
      return getHubsPerStorageProfile(profileIds);
   }

   /**
    * The key must be built the same way when registering and when reading, which is why both sides
    * call this method. For example, unique id X gives the key "queryMatchingHub-X".
    */
   private static String getFutureKey(ProfileId profileId) {
      return new StringBuilder(QUERY_MATCHING_HUB_FUTURE_PREFIX)
            .append(profileId.getUniqueId()).toString();
   }

   @SneakyThrows
   private Phase getHubsPerStorageProfile(Collection<ProfileId> profileIds) {
      try (SpbmHandle spbmHandle = spbmHandleFactory.borrowSpbmHandle()) {
         PlacementSolver solver = spbmUtil.getPlacementSolver(spbmHandle);
         // The hub array is built once and shared by every query, so all profiles are matched
         // against the same datastores, PMEM datastores and pod members.
         PlacementHub[] hubsToSearch = getPlacementHubsToSearch();
         // All hub queries are started before the result phase, so they are outstanding together.
         for (ProfileId profileId : profileIds) {
            logger.trace("Requesting hubs for {0}...", profileId);
            BlockingFuture<PlacementHub[]> future = new BlockingFuture<>();
            solver.queryMatchingHub(hubsToSearch, profileId, future);
            final String futureKey = getFutureKey(profileId);
            registerFuture(futureKey, future);
            logger.trace("Requested hubs for {0}", profileId);
         }
         return PHASES.phaseGetHubsPerStorageProfileResult(profileIds);
      }
   }

   /**
    * The array size is the sum of the three key sets. For example, 3 datastores, 1 PMEM datastore
    * and 4 pod members give 8 hubs, filled in that order through the running index.
    */
   private PlacementHub[] getPlacementHubsToSearch() {
      Set<ManagedObjectReference> datastoreMorefs = datastores.keySet();
      Set<ManagedObjectReference> pmemDatastoreMorefs = pmemDatastores.keySet();
      Set<ManagedObjectReference> storagePodChildEntities = datastoreToPod.keySet();

      int totalSize = datastoreMorefs.size() + pmemDatastoreMorefs.size() + storagePodChildEntities.size() ;
      PlacementHubImpl[] impls = new PlacementHubImpl[totalSize];
      int index = 0;
      for (ManagedObjectReference dsMoref : datastoreMorefs) {
         impls[index++] = new PlacementHubImpl(dsMoref.getType(), dsMoref.getValue());
      }
      for (ManagedObjectReference pmemMoref : pmemDatastoreMorefs) {
         impls[index++] = new PlacementHubImpl(pmemMoref.getType(), pmemMoref.getValue());
      }
      for (ManagedObjectReference dsMoref : storagePodChildEntities) {
         impls[index++] = new PlacementHubImpl(dsMoref.getType(), dsMoref.getValue());
      }

      return impls;
   }

   public Phase phaseGetHubsPerStorageProfileResult(Collection<ProfileId> profileIds) {
      // The vCenter guid is needed to build a URI from each hub's type and id, which IdUtils turns
      // back into a moref comparable with the map keys.
      String vcServerGuid = vimUtil.getVcServerGuid();
      Set<ProfileId> availableProfileIds = new HashSet<>();
      for (ProfileId profileId : profileIds) {
         logger.trace("Get hubs for {0}...", profileId);

         final String futureKey = getFutureKey(profileId);

         PlacementHub[] hubs;
         try {
            hubs = getFutureResult(futureKey);
         } catch (ExecutionException e) {
            logger.error(e.getCause(), "Error in SPBM in getting storage hubs for {0}", profileId);
            continue;
         }

         if (hubs == null || hubs.length == 0) {
            logger.trace("Got no hubs for {0}", profileId);
            continue;
         }
         if (logger.isTraceEnabled()) {
            logger.trace("Got hubs for {0}: {1}", profileId, Arrays.asList(hubs));
         }
         for (PlacementHub hub : hubs) {
            logger.debug("Found placement hub of type {0} with id {1}", hub.getHubType(),
                  hub.getHubId());
            URI uri = IdUtils.getUri(hub.getHubType(), hub.getHubId(), vcServerGuid);
            ManagedObjectReference moref = IdUtils.getMoRef(uri);
            // A hub matching a datastore or PMEM datastore records the profile on it. A hub that
            // is a pod member also records the profile on its pod, so a pod gains the profiles of
            // any of its members.
            if (datastores.containsKey(moref) || pmemDatastores.containsKey(moref)) {
               recordProfile(moref, profileId, dsMorefToStorageProfileIds, availableProfileIds);
            }
            ManagedObjectReference podMoref = datastoreToPod.get(moref);
            if (podMoref != null) {
               recordProfile(podMoref, profileId, dsMorefToStorageProfileIds, availableProfileIds);
            }
         }
      }
      return getAvailableStorageProfiles(availableProfileIds);
   }

   /**
    * Creates the list for a moref on first use. Adding to the list and to availableProfileIds
    * happen together, so a profile appears in a list only if it is also available.
    */
   private void recordProfile(ManagedObjectReference moref, ProfileId profileId,
         Map<ManagedObjectReference, List<String>> dsMorefToStorageProfileIds,
         Set<ProfileId> availableProfileIds) {
      List<String> curProfileIds = dsMorefToStorageProfileIds.get(moref);
      if (curProfileIds == null) {
         curProfileIds = new ArrayList<>();
         dsMorefToStorageProfileIds.put(moref, curProfileIds);
      }
      // key based on unique ID otherwise [profileId] cannot be compared/combined with
      // [curProfileIds] which are unique Ids
      String uniqueId = profileId.getUniqueId();
      // The check keeps each list free of duplicates when several members of one pod match the
      // same profile.
      if (!curProfileIds.contains(uniqueId)) {
         curProfileIds.add(uniqueId);
      }
      availableProfileIds.add(profileId);
   }

   @SneakyThrows
   private Phase getAvailableStorageProfiles(Set<ProfileId> availableProfileIds) {
      // No recorded profile also means dsMorefToStorageProfileIds is still empty, since
      // recordProfile fills both. The activity finishes without fetching profile content or
      // checking encryption privileges.
      if (availableProfileIds.isEmpty()) {
         Collection<Profile> availableProfiles = Collections.emptySet();
         DatastoreMappingInfo mappingInfo = createMappingInfo(availableProfiles, dsMorefToStorageProfileIds);
         return finish(mappingInfo);
      }

      // Only profiles that matched at least one hub are fetched, not every requirement profile
      // found earlier.
      ProfileId[] asArray = availableProfileIds.toArray(new ProfileId[availableProfileIds.size()]);
      try (SpbmHandle spbmHandle = spbmHandleFactory.borrowSpbmHandle()) {
         logger.trace("Requesting profile data for {0}...", availableProfileIds);
         ProfileManager manager = spbmUtil.getProfileManager(spbmHandle);
         BlockingFuture<Profile[]> retrieveContentFuture = new BlockingFuture<>();
         manager.retrieveContent(asArray, retrieveContentFuture);
         registerFuture(GET_AVAILABLE_STORAGE_PROFILE_FUTURE, retrieveContentFuture);
         logger.trace("Requested profile data for {0}", availableProfileIds);
         return PHASES.phaseGetAvailableStorageProfilesResult();
      }
   }

   public Phase phaseGetAvailableStorageProfilesResult() {
      logger.trace("Get profile data...");
      Profile[] profilesArray = null;
      try {
         profilesArray = getFutureResult(GET_AVAILABLE_STORAGE_PROFILE_FUTURE);
      } catch (ExecutionException e) {
         logger.error(e.getCause(), "Error from SPBM in getting available storage profiles");
         return finishExecutionException(e);
      }

      // Rebuilt from the returned content and keyed by each profile's own ProfileId, so the
      // removal by id in phaseGetVmcryptCapableStorageProfilesResult can find its entries.
      availableProfileMap = new HashMap<>();
      for (Profile profile : profilesArray) {
         availableProfileMap.put(profile.getProfileId(), profile);
      }
      logger.trace("Got profile data: {0}", availableProfileMap.values());
      return checkUserVmcryptPrivileges();
   }

   /**
    * The checked entities are the host (or the resource pool with all its hosts), plus the kept
    * pods and the viewable datastores. Any exception while building the request ends the activity
    * with that exception.
    */
   private Phase checkUserVmcryptPrivileges() {
      try {
         List<URI> entityUris = new ArrayList<>();
         if (isImportToSpecificHost()) {
            entityUris.addAll(IdUtils.morefToUris(Arrays.asList(hostMoref)));
         } else {
            entityUris.addAll(IdUtils.morefToUris(Arrays.asList(rpMoref)));
            entityUris.addAll(IdUtils.morefToUris(rpHosts));
         }
         entityUris.addAll(IdUtils.morefToUris(storagePods.keySet()));
         entityUris.addAll(getDatastoreEntityUris());

         logger.trace("Request EncryptNew accessibility among {0}...", entityUris);
         HasPrivilegesActivity activity =
               new HasPrivilegesActivity(entityUris, "Cryptographer.EncryptNew");
         ListenableFuture<Map<URI, Boolean>> future = executor.submit(activity);
         registerFuture(CHECK_USER_VMCRYPT_NEW_PRIVILEGES_FUTURE, future);
         logger.trace("Requested EncryptNew accessibility among {0}", entityUris);
         return PHASES.phaseCheckUserVmcryptPrivilegesResult();
      } catch (Exception e) {
         logger.error(e, "Error checking user EncryptNew privileges");
         return finish(e);
      }
   }

   public Phase phaseCheckUserVmcryptPrivilegesResult() {
      Map<URI, Boolean> entityUriToAccess;
      logger.trace("Get EncryptNew accessibility...");
      try {
         entityUriToAccess = getFutureResult(CHECK_USER_VMCRYPT_NEW_PRIVILEGES_FUTURE);
      } catch (ExecutionException e) {
         logger.error(e.getCause(),
               "Error determining VMcrypt.new accessibility for rp, host, datastores");
         return finishExecutionException(e);
      }

      // The assert runs only when assertions are enabled, so it does not guard the code below in
      // normal runs.
      assert (entityUriToAccess.size() > 1);
      Set<ManagedObjectReference> falseEntityMorefs = getHavingFalse(entityUriToAccess);
      logger.debug("User has no EncryptNew privilege on entities: {0}", falseEntityMorefs);
      // With EncryptNew granted on every checked entity, all matched profiles are offered as they
      // are. A single denial triggers the lookup of encryption-capable profiles, which are then
      // removed.
      if (falseEntityMorefs.isEmpty()) {
         DatastoreMappingInfo mappingInfo = createMappingInfo(availableProfileMap.values(), dsMorefToStorageProfileIds);
         return finish(mappingInfo);
      }
      GetVmcryptCapableStorageProfilesActivity activity =
            new GetVmcryptCapableStorageProfilesActivity(availableProfileMap.values());
      ListenableFuture<List<ProfileId>> future = executor.submit(activity);
      registerFuture(GET_VMCRYPT_CAPABLE_STORAGE_PROFILES_FUTURE, future);
      return PHASES.phaseGetVmcryptCapableStorageProfilesResult();
   }

   public Phase phaseGetVmcryptCapableStorageProfilesResult() {

      List<ProfileId> vmCryptCapableProfileIds = null;
      try {
         vmCryptCapableProfileIds = getFutureResult(GET_VMCRYPT_CAPABLE_STORAGE_PROFILES_FUTURE);
      } catch (ExecutionException e) {
         logger.error(e, "Error getting VMcrypt capable storage profiles.");
         return finishExecutionException(e);
      }

      for (ProfileId vmcryptProfileId : vmCryptCapableProfileIds) {
         // Remove them from list of profile Ids available on datastores
         // that will be used for creating the final returned object
         availableProfileMap.remove(vmcryptProfileId);
         // Each capable profile's unique id is removed from every per-moref list, and the entry
         // goes once its list is empty. For example, DS1 [a,b] with a capable becomes DS1 [b],
         // while DS2 [a] is dropped. The target then shows an empty profile list.
         Iterator<Map.Entry<ManagedObjectReference, List<String>>> iter =
               dsMorefToStorageProfileIds.entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry<ManagedObjectReference, List<String>> entry = iter.next();
            List<String> profileList = entry.getValue();
            if (profileList.contains(vmcryptProfileId.getUniqueId())) {
               profileList.remove(vmcryptProfileId.getUniqueId());
            }
            if (profileList.isEmpty()) {
               iter.remove(); // No more profiles for this DS. Remove the whole entry.
            }
         }
      }

      DatastoreMappingInfo mappingInfo = createMappingInfo(availableProfileMap.values(), dsMorefToStorageProfileIds);
      return finish(mappingInfo);
   }

   private DatastoreMappingInfo createMappingInfo(
         Collection<Profile> availableProfiles, Map<ManagedObjectReference,
         List<String>> dsMorefToStorageProfileIds) {
      // Offered targets are the standalone datastores and the kept pods. Pod members are listed
      // separately as SDRS-enabled datastores, and both lists use the same profile map.
      List<DatastoreTarget> availableDatastores = getAvailableDatastores(dsMorefToStorageProfileIds);

      List<StorageProfileTarget> availableStorageProfiles =
            getAvailableStorageProfiles(availableProfiles);

      DatastoreMappingParams params =
            createDefaultDatastoreMappingParams(availableDatastores, availableStorageProfiles,
                  provisioningTypes);
      params.setStorageProfilesEnabled(storageProfilesEnabled);
      logger.debug("Default datastore mapping params: {0}", params);
      List<DatastoreTarget> sdrsEnabledDatastores = getSdrsEnabledDatastores(dsMorefToStorageProfileIds);
      return new DatastoreMappingInfo(params, sdrsEnabledDatastores);
   }

   private DatastoreMappingParams createDefaultDatastoreMappingParams(
         List<DatastoreTarget> datastoreTargets, List<StorageProfileTarget> storageProfiles,
         List<DiskProvisioningType> provisioningTypes) {
      // Builds the params in full: the lists offered, the default provisioning type and target
      // datastore, and one disk group per storage group in the envelope.
      DatastoreMappingParams storageParams = new DatastoreMappingParams();
      storageParams.setType(OvfCommons.getType(storageParams));
      storageParams.setAvailableDatastores(datastoreTargets);
      storageParams.setAvailableStorageProfiles(storageProfiles);
      storageParams.setAvailableDiskProvisioningTypes(provisioningTypes);
      DiskProvisioningType defaultProvisioningType;
      // The first provisioning type from the sub-activity is the default. It is null when none
      // were returned, and disk groups then also get null.
      if (!provisioningTypes.isEmpty()) {
         defaultProvisioningType = provisioningTypes.get(0);
      } else {
         defaultProvisioningType = null;
      }
      storageParams.setTargetProvisioningType(defaultProvisioningType);
      // The default target is the first accessible entry in list order: standalone datastores,
      // then pods, each in HashMap order. If none is accessible, no target datastore is set.
      for (DatastoreTarget target : datastoreTargets) {
         if (Boolean.TRUE.equals(target.getAccessible())) {
            storageParams.setTargetDatastore(target.getId());
            break;
         }
      }
      List<DatastoreDiskGroup> diskGroups =
            createDefaultDatastoreDiskGroups(storageProfiles, defaultProvisioningType);
      storageParams.setDiskGroups(diskGroups);
      storageParams.setTargetProfile("");
      return storageParams;
   }

   private List<DatastoreTarget> getAvailableDatastores(
         Map<ManagedObjectReference, List<String>> dsMorefToStorageProfileIds) {
      // Standalone datastores come before pods, which decides the default target datastore chosen
      // in createDefaultDatastoreMappingParams.
      int capacity = standaloneDatastores.size() + storagePods.size();
      List<DatastoreTarget> targets = new ArrayList<>(capacity);
      for (Map.Entry<ManagedObjectReference, String> entry : standaloneDatastores.entrySet()) {
         DatastoreTarget target = createDatastoreTarget(dsMorefToStorageProfileIds, entry);
         targets.add(target);
      }
      for (Map.Entry<ManagedObjectReference, String> entry : storagePods.entrySet()) {
         DatastoreTarget target = createDatastoreTarget(dsMorefToStorageProfileIds, entry);
         targets.add(target);
      }
      return targets;
   }

   private List<DatastoreTarget> getSdrsEnabledDatastores(
         Map<ManagedObjectReference, List<String>> dsMorefToStorageProfileIds) {
      // Because standalone is datastores minus pod members, this difference counts the viewable
      // datastores that belong to a kept pod.
      int capacity = datastores.size() - standaloneDatastores.size();
      List<DatastoreTarget> targets = new ArrayList<>(capacity);
      for (Map.Entry<ManagedObjectReference, String> entry : datastores.entrySet()) {
         ManagedObjectReference moRef = entry.getKey();
         // Keeps only usable pod members. Standalone datastores and any datastore with a recorded
         // reason are skipped.
         if (unusableDatastores.containsKey(moRef) || standaloneDatastores.containsKey(moRef)) continue;
         DatastoreTarget target = createDatastoreTarget(dsMorefToStorageProfileIds, entry);
         targets.add(target);
      }
      return targets;
   }

   private DatastoreTarget createDatastoreTarget(
         Map<ManagedObjectReference, List<String>> dsMorefToStorageProfileIds,
         Map.Entry<ManagedObjectReference, String> entry) {
      ManagedObjectReference moref = entry.getKey();
      String name = entry.getValue();
      // A moref with no recorded profiles gets an empty list, not null.
      List<String> storageProfiles = dsMorefToStorageProfileIds.get(moref);
      if (storageProfiles == null) {
         storageProfiles = Collections.emptyList();
      }
      DatastoreTarget target = new DatastoreTarget();
      target.setId(IdUtils.toVapiId(moref));
      target.setName(name);
      // The target is accessible exactly when unusableDatastores holds no reason for its moref.
      // For a pod, that means the outcome of determineUnusableStoragePods.
      List<InaccessibleReason> inaccessibleReasons = new ArrayList<>(unusableDatastores.get(moref));
      boolean accessible = inaccessibleReasons.isEmpty();
      target.setAccessible(accessible);
      target.setInaccessibleReasons(inaccessibleReasons);
      target.setStorageProfiles(storageProfiles);
      return target;
   }

   private List<StorageProfileTarget> getAvailableStorageProfiles(
         Collection<Profile> availableProfiles) {
      List<StorageProfileTarget> targets = new ArrayList<StorageProfileTarget>(
            availableProfiles.size());
      for (Profile profile : availableProfiles) {
         StorageProfileTarget target = new StorageProfileTarget();
         // The target id is the profile's unique id, the same form stored in the per-datastore
         // lists and used as the disk group target profile.
         target.setId(profile.getProfileId().getUniqueId());
         target.setName(profile.getName());
         targets.add(target);
      }
      return targets;
   }

   private List<DatastoreDiskGroup> createDefaultDatastoreDiskGroups(
         Collection<StorageProfileTarget> storageProfiles,
         DiskProvisioningType defaultProvisioningType) {
      // Without StorageGroupSection elements in the envelope there are no disk groups, and the
      // params get an empty list.
      List<StorageGroupSectionElement> groupSections = EnvelopeUtils
            .getSections(envelope, StorageGroupSectionElement.class, false);
      if (groupSections.isEmpty()) {
         return Collections.emptyList();
      }
      Map<String, String> nameToStorageProfileId = new HashMap<>();
      // Profiles are matched to groups by name. If two profiles share a name, the one put last
      // wins.
      for (StorageProfileTarget storageProfile : storageProfiles) {
         nameToStorageProfileId.put(storageProfile.getName(), storageProfile.getId());
      }
      List<DatastoreDiskGroup> groups = new ArrayList<>(groupSections.size());
      for (StorageGroupSectionElement groupSection : groupSections) {
         DatastoreDiskGroup group = new DatastoreDiskGroup();
         String id = groupSection.getId();
         group.setId(id);
         String name = groupSection.getName();
         group.setName(name);
         if (groupSection.getDescription() != null) {
            group.setDescription(groupSection.getDescription().getText());
         } else {
            group.setDescription("");
         }

         // A group whose name matches no profile gets no target profile, while still getting the
         // default provisioning type.
         String spIdByName = nameToStorageProfileId.get(name);
         if (spIdByName != null) {
            logger
                  .debug("Storage profile {0} for {1} matches {2} by name", name, id, spIdByName);
            group.setTargetProfile(spIdByName);
         }
         group.setTargetProvisioningType(defaultProvisioningType);
         groups.add(group);
      }
      return groups;
   }

   /**
    * Scans the property set in a linear pass for the named property. When it is absent, this logs
    * a warning and returns null, and callers skip that object.
    */
   private Object getPropertyValue(ObjectContent object, String name) {
      DynamicProperty[] properties = object.getPropSet();
      for (DynamicProperty property : properties) {
         if (name.equals(property.getName())) {
            return property.getVal();
         }
      }
      logger.warn("Property collector returned object with no {0} property: {1}", name, object);
      return null;
   }

   private com.vmware.vapi.std.errors.Error mapRetrievePropertiesExFault(Throwable cause) {
      com.vmware.vapi.std.errors.Error error;
      // A ManagedObjectNotFound becomes a vAPI NotFound naming the missing object's id. The object
      // text stays empty when the fault names no object. Any other cause becomes an unexpected
      // error.
      if (cause instanceof ManagedObjectNotFound) {
         ManagedObjectNotFound notFound = (ManagedObjectNotFound) cause;
         String objectStr = "";
         if (notFound.getObj() != null) {
            objectStr = IdUtils.toVapiId(notFound.getObj());
         }
         error = new VapiErrorBuilder(NotFound.class)
               .append(MessageKeys.object_not_found, objectStr)
               .build();
      } else {
         error = OvfUnexpectedErrorFactory.asVapiError(cause);
      }
      return error;
   }

}
