/*
 * Computes the instantiation OstNode for an OVF descriptor by calling vCenter's
 * OvfManager.createImportSpec as a chain of asynchronous phases. A datastore/host pair is chosen
 * first: from the datastore mapping parameter, else from a given host, else from the target
 * resource pool. Each of these routes submits a sub-activity to the executor, registers its future
 * under a string key, and returns the phase that reads that key back. All three routes converge on
 * getInstantiationOstForOvf, which builds import spec parameters from the instantiation
 * parameters, starts createImportSpec and registers its future; the last phase turns reported
 * errors into an exception or finishes with the OstNode.
 */
package com.vmware.ovfs.activities;

import static com.vmware.ovfs.OvfCommons.getOvfParameter;
import static com.vmware.vcloud.activity.toolkit.util.ActivityUtils.generateId;
import static com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils.getMoRef;
import static com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils.getMoRefAllowNull;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcenter.ovf.DatastoreMappingParams;
import com.vmware.vcenter.ovf.DeploymentOptionParams;
import com.vmware.vcenter.ovf.NameAndProductParams;
import com.vmware.vcenter.ovf.NetworkMappingParams;
import com.vmware.vcenter.ovf.SourceNetwork;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcloud.vlsi.vim.VimServiceInstanceContentAccessor;
import com.vmware.vim.binding.impl.vim.OvfManager_Impl.CreateImportSpecParamsImpl;
import com.vmware.vim.binding.impl.vim.OvfManager_Impl.NetworkMappingImpl;
import com.vmware.vim.binding.vim.OvfConsumer.OstNode;
import com.vmware.vim.binding.vim.OvfManager;
import com.vmware.vim.binding.vim.OvfManager.CreateImportSpecParams;
import com.vmware.vim.binding.vim.OvfManager.CreateImportSpecResult;
import com.vmware.vim.binding.vim.OvfManager.NetworkMapping;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class GetInstantiateOstNodeActivity extends
      SimpleActivity<OstNode> {

   private static final Logger logger = LoggerHelper
         .getLogger(GetInstantiateOstNodeActivity.class);

   /**
    * Phases reached through calls on this object are the next steps the activity moves to, which
    * is why every such target method is public while helpers called directly are private.
    */
   private static final GetInstantiateOstNodeActivity phases = Phases.of(
         GetInstantiateOstNodeActivity.class);

   /**
    * Each key ties a registered future to the phase that reads it back, so the string used in
    * registerFuture must match the one used in getUncheckedFutureResult.
    */
   private final static String GET_HOST_DATASTORE_FUTURE = "get-host-datastore-future";
   private final static String GET_DATASTORE_HOST_BY_STORAGE_FUTURE = "get-datastore-host-by-storage-future";
   private final static String FIND_DATASTORE_HOST_BY_RP_FUTURE = "find-datastore-host-by-rp-future";
   private final static String OVF_MANAGER_CREATE_IMPORT_SPEC_FUTURE =
         "ovf-manager-create-import-spec-future";
   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * These three fields are set only by the four-argument constructor; the no-argument constructor
    * leaves them null, and phaseBegin dereferences targetInfo.
    */
   private String ovfDescriptor;
   private List<Structure> instantiateParams;
   private TargetInfo targetInfo;

   public GetInstantiateOstNodeActivity() {
   }

   public GetInstantiateOstNodeActivity(String ovfDescriptor,
         List<Structure> instantiationParams, TargetInfo targetInfo) {
      super(generateId(), generateId());
      this.ovfDescriptor = ovfDescriptor;
      this.instantiateParams = instantiationParams;
      this.targetInfo = targetInfo;
   }

   @Override
   public Phase phaseBegin() {
      return findTargetDatastoreAndHost();
   }


   /*
    * createImportSpec needs a datastore and a host. If a target datastore is
    * given in the DatastoreMappingParams, find an accessible host for it. Else,
    * if a host is given, find an accessible datastore for it. Otherwise find an
    * accessible datastore/host pair through the target resource pool.
    */
   private Phase findTargetDatastoreAndHost() {
      DatastoreMappingParams dsParams = (DatastoreMappingParams) getOvfParameter(
            instantiateParams,
            DatastoreMappingParams.class);
      // dsMoref stays null when no DatastoreMappingParams is present or it names no target
      // datastore.
      ManagedObjectReference dsMoref = dsParams != null
            && dsParams.getTargetDatastore() != null ?
                  getMoRef(dsParams.getTargetDatastore()) : null;
      // The host id may be absent; the branches below treat a null result as no host given.
      ManagedObjectReference hostMoref = getMoRefAllowNull(
            targetInfo.getHostSystemId());

      // The datastore takes priority even when a host is also given; that host is then passed
      // along to the storage lookup instead of selecting the branch.
      if (dsMoref != null) {
         // A target datastore was given; find an accessible host for it.
         return getDatastoreHost(dsMoref, hostMoref);
      } else if (hostMoref != null) {
         return getHostDatastore(hostMoref);
      } else {
         return getDatastoreHostByResourcePool();
      }
   }

   /**
    * Finds an accessible host for the given datastore within the target
    * resource pool.
    */
   private Phase getDatastoreHost(ManagedObjectReference dsMoref,
         ManagedObjectReference hostMoref) {

      // The assert is checked only when assertions are enabled; otherwise a null target id reaches
      // getMoRef directly.
      assert targetInfo.getTargetId() != null;
      ManagedObjectReference resourcePoolMoref = getMoRef(
            targetInfo.getTargetId());

      FindAccessibleDatastoreHostByStorageActivity activity = new FindAccessibleDatastoreHostByStorageActivity(
            dsMoref, hostMoref, resourcePoolMoref);
      // The sub-activity runs through the executor, and its pair arrives later through this future
      // rather than being awaited here.
      ListenableFuture<Pair<ManagedObjectReference, ManagedObjectReference>> future = executor
            .submit(activity);

      registerFuture(GET_DATASTORE_HOST_BY_STORAGE_FUTURE, future);
      // The returned phase resumes at phaseGetDatastoreHostResult, which reads the future
      // registered just above.
      return phases.phaseGetDatastoreHostResult();
   }

   public Phase phaseGetDatastoreHostResult() {
      // The pair holds the datastore on the left and the host on the right, the order
      // getInstantiationOstForOvf reads it in.
      Pair<ManagedObjectReference, ManagedObjectReference> datastoreHostPair =
            (Pair<ManagedObjectReference, ManagedObjectReference>)
                  getUncheckedFutureResult(GET_DATASTORE_HOST_BY_STORAGE_FUTURE);
      return getInstantiationOstForOvf(datastoreHostPair);
   }

   private Phase getHostDatastore(ManagedObjectReference hostMoref) {
      FindAccessibleDatastoreByHostActivity activity = new FindAccessibleDatastoreByHostActivity(
            hostMoref);
      ListenableFuture<ManagedObjectReference> future = executor
            .submit(activity);

      registerFuture(GET_HOST_DATASTORE_FUTURE, future);
      // The sub-activity yields only a datastore, so the known host is carried into the next phase
      // as an argument to complete the pair.
      return phases.phaseGetHostDatastoreResult(hostMoref);
   }

   public Phase phaseGetHostDatastoreResult(ManagedObjectReference hostMoref) {
      ManagedObjectReference datastoreMoref = (ManagedObjectReference) getUncheckedFutureResult(
            GET_HOST_DATASTORE_FUTURE);

      // Datastore goes left and host right, matching the pairs produced by the other two routes.
      Pair<ManagedObjectReference, ManagedObjectReference> datastoreHostPair = Pair
            .<ManagedObjectReference, ManagedObjectReference>of(datastoreMoref,
                  hostMoref);

      return getInstantiationOstForOvf(datastoreHostPair);
   }

   private Phase getDatastoreHostByResourcePool() {
      assert targetInfo.getTargetId() != null;
      ManagedObjectReference resourcePoolMoref = getMoRef(
            targetInfo.getTargetId());

      FindAccessibleDatastoreHostByResourcePoolActivity activity = new FindAccessibleDatastoreHostByResourcePoolActivity(
            resourcePoolMoref);
      ListenableFuture<Pair<ManagedObjectReference, ManagedObjectReference>> future = executor
            .submit(activity);

      registerFuture(FIND_DATASTORE_HOST_BY_RP_FUTURE, future);
      return phases.phaseGetDatastoreHostByResourcePoolResult();
   }

   public Phase phaseGetDatastoreHostByResourcePoolResult() {
      Pair<ManagedObjectReference, ManagedObjectReference> datastoreHostPair =
            (Pair<ManagedObjectReference, ManagedObjectReference>)
                  getUncheckedFutureResult(FIND_DATASTORE_HOST_BY_RP_FUTURE);
      return getInstantiationOstForOvf(datastoreHostPair);
   }

   /**
    * Calls OvfManager.createImportSpec with datastore and host.
    */
   @SneakyThrows
   public Phase getInstantiationOstForOvf(
         Pair<ManagedObjectReference, ManagedObjectReference> datastoreHostPair) {
      assert datastoreHostPair != null
            : "Datastore and host should have been selected.";
      ManagedObjectReference dsMoref = datastoreHostPair.getLeft();
      // The host ends up in the import spec parameters as hostSystem, while the datastore is
      // passed to createImportSpec as its own argument.
      CreateImportSpecParams cisp =
            buildCreateImportSpecParams(datastoreHostPair.getRight());

      // The handle is closed when this method returns, after the asynchronous call has been
      // started and its future registered.
      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         ManagedObjectReference ovfManagerMoref = handle.getSvc()
               .getServiceInstanceContent()
               .getOvfManager();
         VimServiceInstanceContentAccessor vimAccessor = handle
               .getServiceStubFactory();
         OvfManager ovfManagerStub = vimAccessor.getClient()
               .createStub(OvfManager.class, ovfManagerMoref);
         logger.debug(
               "Calling OvfManager.createImportSpec with rp {0}, datastore {1}, cisp: {2}",
               targetInfo.getFolderId(), dsMoref, cisp);
         // The BlockingFuture is handed to the stub as the completion target, so the result is
         // delivered through it rather than returned by the call.
         BlockingFuture<CreateImportSpecResult> future =
               new BlockingFuture<CreateImportSpecResult>();
         // The resource pool comes from the target id, the same id used by the resource pool and
         // storage lookups.
         ovfManagerStub.createImportSpec(ovfDescriptor,
               getMoRef(targetInfo.getTargetId()), dsMoref, cisp,
               future);

         registerFuture(
               OVF_MANAGER_CREATE_IMPORT_SPEC_FUTURE,
               future);
         // The next phase reads the createImportSpec result registered under this key.
         return phases.phaseGetInstantiateOstNodeResult();
      }
   }

   public Phase phaseGetInstantiateOstNodeResult() {
      CreateImportSpecResult result = getUncheckedFutureResult(
            OVF_MANAGER_CREATE_IMPORT_SPEC_FUTURE);

      // Errors from createImportSpec are returned as an array of exceptions
      // in the CreateImportSpecResult.
      Exception[] vimExceptions = result.getError();
      // Any non-null error array is treated as failure; for example two errors with messages A and
      // B produce the message "A; B; ".
      if (vimExceptions != null) {
         StringBuilder sb = new StringBuilder();
         for (Exception ex : vimExceptions) {
            sb.append(ex.getLocalizedMessage());
            sb.append("; ");
         }
         logger.error(
               "Error retrieving instantiation node via OvfManager.createImportSpec. CreateImportSpecResult={0}",
               result);
         // Throwing here ends the activity without calling finish, so no OstNode is delivered.
         throw new RuntimeException(sb.toString());
      }

      // When createImportSpec returns no import spec and no errors, the activity finishes with
      // null.
      OstNode instantiationOstNode = null;
      if (result.getImportSpec() != null) {
         instantiationOstNode = result.getImportSpec().getInstantiationOst();
         logger.trace("Instantiation OstNode from OvfManager: {0}",
               instantiationOstNode);
      }

      return finish(instantiationOstNode);
   }

   private CreateImportSpecParams buildCreateImportSpecParams(
         ManagedObjectReference hostMoref) {
      // Builds the parameters from three optional instantiation parameters plus the chosen host;
      // an absent parameter falls back to a default or leaves that field unset.
      CreateImportSpecParamsImpl cisp = new CreateImportSpecParamsImpl();
      NetworkMappingParams networkParams =
            (NetworkMappingParams) getOvfParameter(
                  instantiateParams, NetworkMappingParams.class);

      // Network mappings are only set when NetworkMappingParams are given.
      if (networkParams != null) {
         logger.trace("Available network params: {0}", networkParams);

         List<NetworkMapping> networkMappings = new ArrayList<NetworkMapping>();
         // Each source network becomes one mapping from its OVF name to the target network moref;
         // two source networks yield an array of two mappings.
         for (SourceNetwork network : networkParams
               .getSourceNetworks()) {
            NetworkMapping networkMapping = new NetworkMappingImpl();
            networkMapping.setName(network.getName());
            networkMapping.setNetwork(getMoRef(
                  network.getTarget()));
            networkMappings.add(networkMapping);
         }
         cisp.setNetworkMapping(networkMappings
               .toArray(new NetworkMapping[networkMappings.size()]));
      }

      NameAndProductParams npParams = (NameAndProductParams) getOvfParameter(
            instantiateParams,
            NameAndProductParams.class);
      // A missing NameAndProductParams yields an empty entity name rather than null.
      cisp.setEntityName(npParams == null ? "" : npParams.getName());

      // Always use thin provisioning.
      cisp.setDiskProvisioning(
            CreateImportSpecParams.DiskProvisioningType.thin.name());

      // The host comes from the right side of the selected datastore/host pair.
      cisp.setHostSystem(hostMoref);

      // Use the default locale.
      cisp.setLocale(Locale.getDefault().toString());

      DeploymentOptionParams doParams =
            (DeploymentOptionParams) getOvfParameter(
                  instantiateParams,
                  DeploymentOptionParams.class);
      // The deployment option is chosen in priority order: the caller's selected key, then the
      // first listed option, then an empty string; for example no selected key and options keyed a
      // and b gives a.
      if (doParams != null && doParams.getSelectedKey() != null) {
         // Pass in the deployment option selected by the caller.
         cisp.setDeploymentOption(doParams.getSelectedKey());
      } else if (doParams != null && doParams.getDeploymentOptions() != null
            && doParams.getDeploymentOptions().size() > 0) {
         // No option selected; pick the first deployment option and pass it in.
         cisp.setDeploymentOption(doParams.getDeploymentOptions().get(0).getKey());
      } else {
         // An empty string is used when no DatastoreMappingParams-style option is available,
         // meaning neither a selected key nor any listed option exists.
         cisp.setDeploymentOption("");
      }

      return cisp;
   }

}
