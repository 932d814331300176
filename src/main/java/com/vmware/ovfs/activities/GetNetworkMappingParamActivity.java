package com.vmware.ovfs.activities;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovf.handler.ovf11.NetworkSectionElement;
import com.vmware.ovf.handler.ovf11.NetworkSectionElement.NetworkElement;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.authz.HasPrivilegesActivity;
import com.vmware.ovfs.impl.OvfPreInstantiateError;
import com.vmware.ovfs.params.OvfParamError;
import com.vmware.ovfs.params.OvfParameters;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.nsx.impl.OvfImportExportImpl;
import com.vmware.vcenter.ovf.NetworkMappingParams;
import com.vmware.vcenter.ovf.SourceNetwork;
import com.vmware.vcenter.ovf.TargetNetwork;
import com.vmware.vcenter.ovf.TargetNetwork.InaccessibleReason;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.vapp.VAppInternalService;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Activity to run back in the server, to get the parameters of type {@link NetworkMappingParams} for
 * import or export operations.
 */
@TransientActivity
public class GetNetworkMappingParamActivity extends SimpleActivity<OvfParamsResult> {

   private static final Logger logger = LoggerHelper.getLogger(GetNetworkMappingParamActivity.class);
   private static final GetNetworkMappingParamActivity PHASES =
         Phases.of(GetNetworkMappingParamActivity.class);

   private static final String GET_NETWORK_IDS_FUTURE = "getNetworkIds";

   private static final String MAP_NETWORKS_FROM_OVF_FUTURE = "mapNetworksFromOvf";

   private static final String GET_NETWORK_IDS_READABLE_FUTURE = "getNetworkIdsReadable";

   private static final String GET_NETWORK_IDS_ASSIGNABLE_FUTURE = "getNetworkIdsAssignable";

   private static final String GET_NETWORK_NAMES_FUTURE = "getNetworkNamesFromMoref";

   private static final String NETWORK_SUMMARY_NAME = "summary.name";

   /**
    * OVF descriptor
    */
   private String descriptor;

   /**
    * Envelope for the OVF file
    */
   private EnvelopeElement envelope;

   @Autowired
   private VAppInternalService vappInternal;

   @Autowired
   private OvfImportExportImpl nsxOvfImportExport;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Contextual target info
    */
   private TargetInfo targetInfo;

   /**
    * Current parameters
    */
   private List<Structure> params;

   /**
    * Source networks extracted from OVF
    */
   private List<SourceNetwork> sourceNetworks;

   /**
    * Target networks with their assignability
    */
   private List<TargetNetwork> targetNetworks;

   /**
    * @param targetInfo
    *           the target information
    * @param descriptor
    *           full raw XML descriptor
    * @param envelope
    *           OVF envelope for descriptor
    * @param params
    *           The parameters already supplied
    */
   public GetNetworkMappingParamActivity(
         TargetInfo targetInfo,
         String descriptor,
         EnvelopeElement envelope,
         List<Structure> params) {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.targetInfo = targetInfo;
      this.descriptor = descriptor;
      this.envelope = envelope;
      this.params = params;
   }

   /**
    * Default constructor
    */
   public GetNetworkMappingParamActivity() {
   }

   /**
    * Initial phase
    *
    * @return next phase
    */
   @Override
   public Phase phaseBegin() {
      Collection<? extends NetworkElement> ovfNetworks = getOvfNetworks();
      if (ovfNetworks.isEmpty()) {
         logger.trace("No networks");
         return finishNetworkParams();
      } else {
         return mapNetworksFromOvf();
      }
   }

   /**
    * Get the OVF networks from the envelope
    */
   private Collection<? extends NetworkElement> getOvfNetworks() {
      NetworkSectionElement section =
            envelope.findSection(NetworkSectionElement.class);

      if (section == null) {
         return Collections.emptyList();
      } else {
         return section.getNetworks();
      }
   }

   /**
    * Request for all the network names in network fabric
    */
   private Phase mapNetworksFromOvf() {
      logger.trace("Requesting networks...");

      String transportZone = "";
      Future<Map<String, String>> future = nsxOvfImportExport
            .mapNetworksFromOvf(transportZone, descriptor);

      registerFuture(MAP_NETWORKS_FROM_OVF_FUTURE, future);
      logger.trace("Requested networks");
      return PHASES.phaseGetMapNetworksFromOvfResult();
   }

   /**
    * Create source networks from the mapped network names
    */
   public Phase phaseGetMapNetworksFromOvfResult() {
      logger.trace("Get networks...");

      // Get the result
      Map<String, String> networkMap;
      try {
         networkMap = getFutureResult(MAP_NETWORKS_FROM_OVF_FUTURE);
      } catch (ExecutionException e) {
         return finishExecutionException(e, "Unable to map networks from OVF");
      }
      logger.trace("Got networks: {0}", networkMap);
      if (networkMap.isEmpty()) {
         logger.trace("Got no networks from network fabric");
         return finishNetworkParams();
      }
      Collection<? extends NetworkElement> ovfNetworks = getOvfNetworks();
      sourceNetworks = createSourceNetworks(networkMap.keySet(), ovfNetworks);
      return getNetworksForTarget();
   }

   /**
    * Create source network wrappers
    *
    * @param networkNames ovf network names.
    * @param ovfNetworks OVF networks element.
    * @return source networks collection
    */
   private List<SourceNetwork> createSourceNetworks(Set<String> networkNames,
                                                    Collection<? extends NetworkElement> ovfNetworks) {
      List<SourceNetwork> sources = new ArrayList<SourceNetwork>();
      for (String networkName : networkNames) {
         SourceNetwork source = new SourceNetwork();
         source.setName(networkName);
         String description = getNetworkDescription(networkName, ovfNetworks);
         source.setDescription(description);
         sources.add(source);
      }
      return sources;
   }
   
   /**
    * Extract the network description for a given name from
    * the collection of OVF networks
    */
   private String getNetworkDescription(
         String name,
         Collection<? extends NetworkElement> networks) {
      for (NetworkElement network : networks) {
         if (name.equals(network.getName())) {
            if (network.getDescription() == null) {
               return "";
            } else {
               return network.getDescription().getText();
            }
         }
      }
      assert false : "Could not find OVF network: " + name;
      return "";
   }

   /**
    * Request all network for target
    */
   private Phase getNetworksForTarget() {
      logger.trace("Requesting networks for target...");

      Future<Collection<String>> future;
      if (targetInfo.isProbe()) {
         // For probe we don't care about target so return empty collection
         Collection<String> noNetworks = Collections.emptySet();
         future = Futures.immediateFuture(noNetworks);
      } else {
         String targetId = IdUtils.toVapiId(targetInfo.getTargetId());
         future = vappInternal.getNetworksForResourcePool(targetId);
      }
      registerFuture(GET_NETWORK_IDS_FUTURE, future);
      logger.trace("Requested networks for target");
      return PHASES.phaseGetNetworksForTargetResult();
   }

   /**
    * Filter networks from target function as per host. Then continue to get read-permitted
    * networks.
    */
   public Phase phaseGetNetworksForTargetResult() {
      logger.trace("Get networks for target...");

      // Get the result
      Collection<String> networkIds;
      try {
         networkIds = getFutureResult(GET_NETWORK_IDS_FUTURE);
      } catch (ExecutionException e) {
         return finishExecutionException(e, "Unable to get target network IDs");
      }
      if (StringUtils.isNotEmpty(targetInfo.getHostSystemId())) {
         return phaseFilterNetworkByHost(targetInfo.getHostSystemId(), networkIds);
      } else {
         logger.trace("Got networks for target: {0}", networkIds);
         return getNetworksReadPermitted(networkIds);
      }
   }

   /**
    * Filter network based on what host is available to use.
    * @param hostSystemId HostSystem identifier.
    * @param networkIds Networks collection.
    * @return Phase.
    */
   private Phase phaseFilterNetworkByHost(String hostSystemId, Collection<String> networkIds) {
      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         VcInventory inventory = handle.getInventory();
         HostSystem host = inventory.getHostSystem(IdUtils.getMoRef(hostSystemId));
         ManagedObjectReference[] hostNetworkMorefs = host.getNetwork();
         if (ArrayUtils.isEmpty(hostNetworkMorefs)) {
            networkIds.clear();
         } else {
            List<String> hostNetworkIds = IdUtils.morefToVapiIds(Arrays.asList(hostNetworkMorefs));
            networkIds.retainAll(hostNetworkIds);
         }

         logger.trace("Got networks for target: {0}", networkIds);
      } catch (Exception e) {
         logger.error("Can't find host system {0} in target environment", hostSystemId);
         if (e instanceof ManagedObjectNotFound) {
            return finish(new VapiErrorBuilder(NotFound.class)
                  .append(MessageKeys.object_not_found, hostSystemId).build());
         } else {
            return finish(e);
         }
      }

      return getNetworksReadPermitted(networkIds);
   }

   /**
    * Get networks that we can read from the given set
    */
   private Phase getNetworksReadPermitted(Collection<String> networkIds) {
      logger.trace("Requesting networks that are readable among {0}...", networkIds);
      Collection<URI> entityUris = IdUtils.vapiIdToUris(networkIds);
      HasPrivilegesActivity activity = new HasPrivilegesActivity(entityUris, "System.Read");
      ListenableFuture<Map<URI, Boolean>> future = executor.submit(activity);
      registerFuture(GET_NETWORK_IDS_READABLE_FUTURE, future);
      logger.trace("Requested networks that are readable");
      return PHASES.phaseGetNetworksReadPermittedResult();
   }
   
   /**
    * Send request for all readable networks available to assign to target
    */
   public Phase phaseGetNetworksReadPermittedResult() {
      logger.trace("Get networks that are readable...");

      // Get the result
      Map<URI, Boolean> entityUriToReadable;
      try {
         entityUriToReadable = getFutureResult(GET_NETWORK_IDS_READABLE_FUTURE);
      } catch (ExecutionException e) {
         return finishExecutionException(e, "Error getting read-permission info for networks");
      }
      Collection<URI> readableNetworkUris = new ArrayList<URI>();
      Map<String, Collection<ManagedObjectReference>> readableNetworkMap =
         new HashMap<String, Collection<ManagedObjectReference>>();
      for (Entry<URI, Boolean> entry : entityUriToReadable.entrySet()) {
         if (Boolean.TRUE.equals(entry.getValue())) {
            URI entityUri = entry.getKey();
            readableNetworkUris.add(entityUri);
            ManagedObjectReference networkMoref = IdUtils.getMoRef(entityUri);
            Collection<ManagedObjectReference> readableNetworkMorefs =
               readableNetworkMap.get(networkMoref.getType());
            if (readableNetworkMorefs == null) {
               readableNetworkMorefs = new ArrayList<ManagedObjectReference>();
               readableNetworkMap.put(networkMoref.getType(), readableNetworkMorefs);
            }
            readableNetworkMorefs.add(networkMoref);
         }
      }
      if (readableNetworkMap.isEmpty()) {
         logger.debug("No available networks");
         return finishNetworkParams();
      }
      return PHASES.phaseGetNetworksAssignPermitted(readableNetworkUris, readableNetworkMap);
   }

   /**
    * Get networks that can be assigned by the given set
    */
   public Phase phaseGetNetworksAssignPermitted(
         Collection<URI> networkUris,
         Map<String, Collection<ManagedObjectReference>> readableNetworkMap) {
      logger.trace("Requesting networks that have assign permitted among {0}...", networkUris);
      HasPrivilegesActivity activity = new HasPrivilegesActivity(networkUris, "Network.Assign");
      ListenableFuture<Map<URI, Boolean>> future = executor.submit(activity);
      registerFuture(GET_NETWORK_IDS_ASSIGNABLE_FUTURE, future);
      logger.trace("Requested networks that have assign permitted among {0}", networkUris);
      for (String type : readableNetworkMap.keySet()) {
         GetSingleAttributeValueActivity<String> networkNameActivity =
            new GetSingleAttributeValueActivity<String>(
               readableNetworkMap.get(type),
               NETWORK_SUMMARY_NAME,
               String.class, false);
         ListenableFuture<Map<ManagedObjectReference, String>> networkNameFuture =
            executor.submit(networkNameActivity);
         registerFuture(GET_NETWORK_NAMES_FUTURE + type, networkNameFuture);
         logger.trace("Requested name property for networks: {0}",
               readableNetworkMap.get(type));
      }
      return PHASES.phaseGetAssignableNetworksResult(readableNetworkMap);
   }

   /**
    * Convert the assignability results, store results
    */
   public Phase phaseGetAssignableNetworksResult(
         Map<String, Collection<ManagedObjectReference>> readableNetworkMap) {
      logger.trace("Get assignability for networks {0}...", readableNetworkMap);
      Map<ManagedObjectReference, String> networkNameResultMap =
         new HashMap<ManagedObjectReference, String>();
      Map<URI, Boolean> entityUriToCanAssign;
      try {
         entityUriToCanAssign = getFutureResult(GET_NETWORK_IDS_ASSIGNABLE_FUTURE);
      } catch (ExecutionException e) {
         return finishExecutionException(e, "Unable to determine assignability for networks");
      }
      try {
         for (String type : readableNetworkMap.keySet()) {
            Map<ManagedObjectReference, String> networkMap = getFutureResult(GET_NETWORK_NAMES_FUTURE + type);
            networkNameResultMap.putAll(networkMap);
         }
      } catch (ExecutionException e) {
         return finishExecutionException(e, "Unable to determine names for networks");
      }

      logger.trace("Got assignability: {0}", entityUriToCanAssign);

      //Get assignable network ids.
      Set<String> assignableNetworkIds = new HashSet<String>();
      for (Entry<URI, Boolean> entry : entityUriToCanAssign.entrySet()) {
         if (Boolean.TRUE.equals(entry.getValue())) {
            String vapiId = IdUtils.toVapiId(entry.getKey());
            assignableNetworkIds.add(vapiId);
         }
      }
      //Generate the target networks
      targetNetworks = new ArrayList<TargetNetwork>();
      for (ManagedObjectReference moref : networkNameResultMap.keySet()) {
         String networkId = IdUtils.toVapiId(moref);
         logger.trace("Get network name for {0}...", moref.getValue());
         TargetNetwork target = new TargetNetwork();
         target.setId(networkId);
         target.setName(networkNameResultMap.get(moref));
         boolean canAssign = assignableNetworkIds.contains(networkId);
         target.setAccessible(canAssign);
         if (canAssign) {
            target.setInaccessibleReasons(Collections.<InaccessibleReason>emptyList());
         } else {
            target.setInaccessibleReasons(Collections.singletonList(InaccessibleReason.NO_ASSIGN_RIGHT));
         }
         targetNetworks.add(target);
      }
      return finishNetworkParams();
   }

   /**
    * Fill in all networks into source network for mapping and
    * perform validation.
    * @param result Where to store network mapping.
    */
   private void addNetworkMappingParams(OvfParamsResult result) {
      if (CollectionUtils.isEmpty(sourceNetworks)) {
         // No networks
         return;
      }
      //Put source and target networks into result.
      NetworkMappingParams defaultParams = new NetworkMappingParams();
      defaultParams.setType(OvfCommons.getType(defaultParams));
      defaultParams.setSourceNetworks(sourceNetworks);
      defaultParams.setTargetNetworks(targetNetworks);
      result.putParameter(defaultParams.getType(), defaultParams);
      if (targetInfo.isProbe()) {
         return;
      }

      if (CollectionUtils.isEmpty(targetNetworks)) {
         // No target networks to map
         OvfPreInstantiateError noTargetNetworks = new OvfPreInstantiateError(
               MessageKeys.no_target_networks);
         result.addError(noTargetNetworks);
         return;
      }
      //Extract all target network id and accessible targets
      Set<String> targetIds = new HashSet<String>(targetNetworks.size());
      Set<String> assignableTargetIds = new HashSet<String>(targetNetworks.size());
      for (TargetNetwork targetNetwork : targetNetworks) {
         String id = targetNetwork.getId();
         targetIds.add(id);
         if (Boolean.TRUE.equals(targetNetwork.getAccessible())) {
            assignableTargetIds.add(id);
         }
      }
      if (assignableTargetIds.isEmpty()) {
         OvfPreInstantiateError noTargetNetworks = new OvfPreInstantiateError(
               MessageKeys.no_accessible_target_networks);
         result.addError(noTargetNetworks);
         return;
      }
      //Assign default target network to be the first assignable target.
      String defaultAssignableTargetNetworkId = assignableTargetIds.iterator().next();
      // Assign default network
      assignDefaultTargetNetwork(defaultAssignableTargetNetworkId);

      NetworkMappingParams inputParams =
            OvfCommons.getOvfParameter(params, NetworkMappingParams.class);
      // Where there is source network specified, we map it to target network from input params
      // or when unable to obtain from input parameter, checks against list of assignable target
      // networks
      for (int i = 0; i < sourceNetworks.size(); ++i) {
         SourceNetwork source = sourceNetworks.get(i);
         SourceNetwork inputSource = getSourceNetworkFromInputParams(source.getName(),
               inputParams);
         if (inputSource != null) {
            String target = inputSource.getTarget();
            if (target == null) {
               // No target given: the default target assigned above stays
            } else if (assignableTargetIds.contains(target)) {
               source.setTarget(target);
            //When target is not assignable, it still be found in target networks.
            } else if (targetIds.contains(target)) {
               OvfParamError paramError = OvfParamError.notAccessible(
                     OvfParameters.networkMappingSource(i),
                     inputSource.getTarget());
               result.addUnauthorizedMessage(paramError.getLocalizableMessage());
            //Target isn't found in target networks.
            } else {
               OvfParamError paramError = OvfParamError.notIn(
                     OvfParameters.networkMappingSource(i),
                     // Report the target network name from the input params when known
                     getTargetNetworkFromInputParams(inputSource.getTarget(), inputParams),
                     targetIds);
               result.addError(paramError);
            }
         }
      }
   }

   /**
    * Assign default target network, then prefer an accessible target network whose name
    * matches the source network name (case-insensitive).
    * @param defaultAssignableTargetNetworkId the default target network id to be assigned.
    */
   private void assignDefaultTargetNetwork(String defaultAssignableTargetNetworkId) {
      //Get source network map.
      Map<String, SourceNetwork> sourceNetworkMap =
         new HashMap<String, SourceNetwork>(sourceNetworks.size());
      for (SourceNetwork sourceNetwork : sourceNetworks) {
         sourceNetwork.setTarget(defaultAssignableTargetNetworkId);
         sourceNetworkMap.put(StringUtils.upperCase(sourceNetwork.getName()), sourceNetwork);
      }
      //Populate target network according to match source network name with target network name.
      //Check if source and target network are match
      for (TargetNetwork targetNetwork : targetNetworks) {
         //Get assignable target network.
         if (Boolean.TRUE.equals(targetNetwork.getAccessible())) {
            String uTargetNetworkName = StringUtils.upperCase(targetNetwork.getName());
            if (sourceNetworkMap.containsKey(uTargetNetworkName)) {
               SourceNetwork source = sourceNetworkMap.get(uTargetNetworkName);
               source.setTarget(targetNetwork.getId());
            }
         }
      }
   }

   /**
    * Given a target network ID and the input params, get the name of
    * that target network from the input params, or the ID itself if
    * no name is found.
    */
   private String getTargetNetworkFromInputParams(
         String id,
         NetworkMappingParams inputParams) {
      if (inputParams == null) {
         // No input parameters, fall back to the ID
         return id;
      }
      List<TargetNetwork> targetNetworks = inputParams.getTargetNetworks();
      if (targetNetworks == null || targetNetworks.isEmpty()) {
         // There are no target networks, fall back to the ID
         return id;
      }

      for (TargetNetwork targetNetwork : targetNetworks) {
         if (targetNetwork.getId().equals(id)) {
            return targetNetwork.getName();
         }
      }
      // Target network not found, fall back to the ID
      return id;
   }

   /**
    * Get the source network from the input parameters or null if there
    * is no source network in the input parameters
    */
   private SourceNetwork getSourceNetworkFromInputParams(
         String sourceName,
         NetworkMappingParams inputParams) {
      if (inputParams == null) {
         // There is no input parameters therefore no source network
         return null;
      }

      List<SourceNetwork> sources = inputParams.getSourceNetworks();
      if (sources == null || sources.isEmpty()) {
         // There are no sources therefore no source network
         return null;
      }

      for (SourceNetwork source : sources) {
         if (sourceName.equals(source.getName())) {
            return source;
         }
      }
      // Source network not found in the input parameters
      return null;
   }

   /**
    * Build the final result and finish the operation.
    *
    * @return Phase indicating finish.
    */
   private Phase finishNetworkParams() {
      logger.trace("Finishing network params...");

      OvfParamsResult result = new OvfParamsResult();
      addNetworkMappingParams(result);

      logger.trace("Finished network params: {0}", result);
      return finish(result);
   }
}
