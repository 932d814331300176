/*
 * Deploys a content library item into a resource pool target as a chain of phases. It creates an
 * OVF import session and polls until the session is ready for parameters or has failed. It then
 * runs a trial instantiate with parameters built from the deployment spec, sends the real
 * instantiate request to the session activity, and polls until the session completes or fails.
 * Finally it turns the session info into a DeploymentResult. Phases hand data to each other
 * through futures stored under fixed names, and through the sessionInfo field. phaseFinally always
 * sends a delete request for the session.
 */
package com.vmware.ovfs.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.activities.events.RequestStateActivityEvent;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.ovfs.params.OvfTryInstantiateResult;
import com.vmware.ovfs.util.ImportUtil;
import com.vmware.ovfs.util.IntermediateResultListener;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.DatastoreDiskGroup;
import com.vmware.vcenter.ovf.DatastoreMappingParams;
import com.vmware.vcenter.ovf.DiskProvisioningType;
import com.vmware.vcenter.ovf.EulaParams;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.ovf.LibraryItemTypes;
import com.vmware.vcenter.ovf.NameAndProductParams;
import com.vmware.vcenter.ovf.NetworkMappingParams;
import com.vmware.vcenter.ovf.OvfParams;
import com.vmware.vcenter.ovf.OvfWarning;
import com.vmware.vcenter.ovf.SourceNetwork;
import com.vmware.vcenter.ovf.StorageMappingParams;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.OvfConsumer;
import com.vmware.vim.binding.vim.fault.OvfImportFailed;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * An activity that instantiates a library item into a given target.
 */
@TransientActivity
public class InstantiateLibraryItemActivity extends SimpleTaskActivity<LibraryItemTypes.DeploymentResult> 
implements SimpleActivityValidator {
   private static final Logger logger = LoggerHelper.getLogger(InstantiateLibraryItemActivity.class);
   /**
    * Phase methods never call the next step on this. They call it on this handle and return the
    * Phase it yields, which is how every method below names its successor.
    */
   private static final InstantiateLibraryItemActivity PHASES =
         Phases.of(InstantiateLibraryItemActivity.class);

   /**
    * Poll interval on get session info calls.
    */
   private static final long POLL_INTERVAL_GET_SESSION_INFO = 1000;

   /**
    * TASK string.
    */
   private static final String TASK_INSTANTIATE = "com.vmware.ovfs.LibraryItem.instantiate";

   /**
    * Future names.
    */
   private static final String FUTURE_CREATE_IMPORT_SESSION =
      "instantiate-create-importsession";
   /**
    * Each name pairs a registerFuture in one phase with a getFutureResult in the next. This one is
    * registered again on every polling round, so a read always sees the latest query.
    */
   private static final String FUTURE_QUERY_IMPORT_SESSION =
      "instantiate-query-importsession";
   private static final String FUTURE_QUERY_OVF = "instantiate-query-ovf";
   private static final String FUTURE_INSTANTIATE_OVF = "instantiate-instantiate-ovf";
   private static final String FUTURE_QUERY_RESULT = "instantiate-query-result";

   /**
    * Runs the helper activities (import session, session info queries, trial instantiate). It also
    * delivers events to the running import session activity, which it addresses by session id.
    */
   @Autowired
   private SimpleActivityExecutor executor;

   // Immutable fields
   private String libraryItemID;
   private String name;
   private String annotation;
   private boolean acceptEULA;
   /**
    * Maps a source network name to its target. Each entry becomes one SourceNetwork in
    * createNetworkMappingParams.
    */
   private Map<String, String> networks;
   /**
    * Keyed by disk group id. Each value is turned into a DatastoreDiskGroup only if its type is
    * DATASTORE or STORAGE_PROFILE.
    */
   private Map<String, LibraryItemTypes.StorageGroupMapping> storageMappings;
   private DiskProvisioningType storageProvisioning;
   private String storageProfile;
   private String locale;
   /**
    * When null, phaseCreateImportSession sends an empty flag list instead.
    */
   private List<String> importFlags;
   /**
    * Caller-supplied OVF parameters. validate rejects any whose type matches one of the parameter
    * structures this activity builds itself.
    */
   private List<Structure> additionalParameters;
   private String resourcePoolID;
   private String hostID;
   private String folderID;
   private String defaultDatastore;
   ManagedObjectReference targetReference;
   /**
    * Always a resource-pool target here, built from the three target ids in the constructor.
    */
   private TargetInfo targetInfo;

   // Mutable state
   private String sessionID;
   /**
    * Holds the latest session info from polling. It is null until the first query completes, and
    * phaseQueryParameters reads it once a wait state is reached.
    */
   private ImportSessionTypes.Info sessionInfo;

   public InstantiateLibraryItemActivity() {
   }

   /**
    * Instantiate activity constructor.
    * @param handle activity handle
    * @param libraryItemID library item identifier
    * @param target target information
    * @param spec parameters to instantiate
    * @param targetReference Managed object reference to the target
    */
   public InstantiateLibraryItemActivity(
      String handle,
      String libraryItemID,
      LibraryItemTypes.DeploymentTarget target,
      LibraryItemTypes.ResourcePoolDeploymentSpec spec,
      ManagedObjectReference targetReference) {
         // A new entity id is generated for this activity, and TASK_INSTANTIATE identifies the
         // task kind.
         super(handle, ActivityUtils.newEntityId().toString(), TASK_INSTANTIATE, targetReference);
         this.libraryItemID = libraryItemID;
         this.name = spec.getName();
         this.annotation = spec.getAnnotation();
         this.acceptEULA = spec.getAcceptAllEULA();
         this.networks = spec.getNetworkMappings();
         this.storageMappings = spec.getStorageMappings();
         this.storageProvisioning = spec.getStorageProvisioning();
         this.storageProfile = spec.getStorageProfileId();
         this.locale = spec.getLocale();
         this.importFlags = spec.getFlags();
         this.additionalParameters = spec.getAdditionalParameters();
         this.resourcePoolID = target.getResourcePoolId();
         this.hostID = target.getHostId();
         this.folderID = target.getFolderId();
         this.defaultDatastore = spec.getDefaultDatastoreId();
         // The activity's entity id doubles as the import session id. The same string becomes the
         // session URI, the key for session info queries, and the target of sendEvent.
         this.sessionID = getEntityId();
         // Built as a resource-pool target, which createParamsList checks before adding datastore
         // mappings.
         this.targetInfo =
            TargetInfo.resourcePool(this.resourcePoolID, this.hostID, this.folderID);
         this.targetReference = targetReference;
         this.sessionInfo = null;
   }

   /**
    * Create an NameAndProductParams structure expected by the API.
    * @return Name and product parameters.
    */
   private NameAndProductParams createNameAndProductParams() {
      NameAndProductParams nameParams = new NameAndProductParams();
      // The type string is the simple class name. validateOvfParams compares caller parameters
      // against these same names.
      nameParams.setType(NameAndProductParams.class.getSimpleName());
      nameParams.setName(this.name);
      // The annotation is left unset when the spec gives none.
      if (this.annotation != null) {
         nameParams.setAnnotation(this.annotation);
      }
      return nameParams;
   }

   /**
    * Create an EulaParams structure expected by the API.
    * @return EULA parameters.
    */
   private EulaParams createEulaParams() {
      EulaParams eulaParams = new EulaParams();
      eulaParams.setType(EulaParams.class.getSimpleName());
      eulaParams.setAllEULAAccepted(this.acceptEULA);
      return eulaParams;
   }

   /**
    * Create an NetworkMappingParams structure expected by the API.
    * @return Network mapping parameters or {@code null} if no network mapping is needed.
    */
   private NetworkMappingParams createNetworkMappingParams() {
      NetworkMappingParams networkParams = null;
      // A null map yields no network parameters at all. An empty map still yields a
      // NetworkMappingParams with an empty source list.
      if (this.networks != null) {
         List<SourceNetwork> sourceNetworks = new ArrayList<SourceNetwork>();
         for (Map.Entry<String, String> entry : networks.entrySet()) {
            SourceNetwork sourceNetwork = new SourceNetwork();
            sourceNetwork.setName(entry.getKey());
            sourceNetwork.setTarget(entry.getValue());
            sourceNetworks.add(sourceNetwork);
         }
         networkParams = new NetworkMappingParams();
         networkParams.setType(NetworkMappingParams.class.getSimpleName());
         networkParams.setSourceNetworks(sourceNetworks);
      }
      return networkParams;
   }

   /**
    * Create a DatastoreMappingParams structure expected by the API.
    * @return Datastore parameters or {@code null} if no datastore mapping is needed.
    */
   private DatastoreMappingParams createDatastoreMappingParams() {
      // Null is returned only when all four storage settings are absent. Any single one, for
      // example only a default datastore, produces a DatastoreMappingParams.
      if (storageMappings == null && defaultDatastore == null && storageProfile == null 
            && storageProvisioning == null) {
         return null;
      }
      DatastoreMappingParams dsParams = new DatastoreMappingParams();
      dsParams.setType(DatastoreMappingParams.class.getSimpleName());
      if (storageMappings != null) {
         List<DatastoreDiskGroup> diskGroups =
               new ArrayList<DatastoreDiskGroup>();
         for (Map.Entry<String, LibraryItemTypes.StorageGroupMapping> entry :
            storageMappings.entrySet()) {
            LibraryItemTypes.StorageGroupMapping mapping = entry.getValue();
            
            // A DATASTORE mapping targets a datastore id, and a STORAGE_PROFILE mapping targets a
            // profile id. Both carry the mapping's own provisioning type.
            if (mapping.getType() == LibraryItemTypes.StorageGroupMapping.Type.DATASTORE) {
               DatastoreDiskGroup diskGroup = new DatastoreDiskGroup();
               diskGroup.setId(entry.getKey());
               diskGroup.setTargetDatastore(mapping.getDatastoreId());
               diskGroup.setTargetProvisioningType(mapping.getProvisioning());
               diskGroups.add(diskGroup);

            } else if (mapping.getType() == LibraryItemTypes.StorageGroupMapping.Type.STORAGE_PROFILE) {
               DatastoreDiskGroup diskGroup = new DatastoreDiskGroup();
               diskGroup.setId(entry.getKey());
               diskGroup.setTargetProfile(mapping.getStorageProfileId());
               diskGroup.setTargetProvisioningType(mapping.getProvisioning());
               diskGroups.add(diskGroup);
            }
         }
         
         // The list can be empty when no mapping has one of the two handled types.
         dsParams.setDiskGroups(diskGroups);
      }
      
      // Spec-level defaults are set next to the per-group list, so both can be present in one
      // structure.
      if (defaultDatastore != null) {
         dsParams.setTargetDatastore(defaultDatastore);
      }
      if (storageProfile != null) {
         dsParams.setTargetProfile(storageProfile);
      }
      if (storageProvisioning != null) {
         dsParams.setTargetProvisioningType(storageProvisioning);
      }
      return dsParams;
   }

   /**
    * Construct list of OVF parameters.
    * @return list of parameters
    */
   private List<Structure> createParamsList() {
      // Order is the caller's extra parameters first, then name, EULA, network and datastore. For
      // example, two extra parameters plus a network map and no storage settings give five
      // entries.
      List<Structure> paramsList = new ArrayList<Structure>();
      if (this.additionalParameters != null) {
         for (Structure param : this.additionalParameters) {
            // Each extra parameter is converted to the OvfParams view before it is added.
            paramsList.add(param._convertTo(OvfParams.class));
         }
      }
      NameAndProductParams nameParams = createNameAndProductParams();
      paramsList.add(nameParams);

      EulaParams eulaParams = createEulaParams();
      paramsList.add(eulaParams);

      NetworkMappingParams networkParams = createNetworkMappingParams();
      if (networkParams != null) {
         paramsList.add(networkParams);
      }      

      // Datastore mapping is added only for resource-pool targets; other target kinds skip it
      // entirely.
      if (targetInfo.isResourcePoolTarget()) {
         DatastoreMappingParams dsParams = createDatastoreMappingParams();
         if (dsParams != null) {
            paramsList.add(dsParams);
         }
      }
      
      return paramsList;
   }

   /**
    * Validate the parameters are those expected by the activity.
    * @param ovfParams activity parameters to validate
    * @return vAPI error or {@code null}
    */
   private com.vmware.vapi.std.errors.Error validateOvfParams(List<Structure> ovfParams) {
      // Absent extra parameters are valid, and no error is returned.
      if (ovfParams == null) {
         return null;
      }

      com.vmware.vapi.std.errors.Error error = null;
      for (Structure param : ovfParams) {
         OvfParams ovfParam = param._convertTo(OvfParams.class);
         String type = ovfParam.getType();
         assert type != null;

         // Any caller parameter of a type built here is rejected. StorageMappingParams is also
         // rejected. The loop keeps going after a match, so the returned error names the last
         // offending type.
         if (type.equals(NameAndProductParams.class.getSimpleName()) ||
             type.equals(EulaParams.class.getSimpleName()) ||
             type.equals(NetworkMappingParams.class.getSimpleName()) ||
             type.equals(DatastoreMappingParams.class.getSimpleName()) ||
             type.equals(StorageMappingParams.class.getSimpleName())) {
            error = new VapiErrorBuilder(InvalidArgument.class)
               .append(MessageKeys.instantiate_unexpected_ovf_parameter, type).build();
         }
      }
      return error;
   }

   @Override
   public void validate() {
      // The target is checked before the parameters, and the first error found is thrown as the
      // vAPI error.
      com.vmware.vapi.std.errors.Error error = ImportUtil.validateTargetInfo(targetInfo);
      if (error != null) {
         throw error;
      }
      error = validateOvfParams(additionalParameters);
      if (error != null) {
         throw error;
      }
   }

   @Override
   public Phase phaseBegin() {
      logger.debug("Instantiate activity for library item {0}, target {1}",
         this.libraryItemID,
         this.name);
      // Every run starts by creating the import session.
      return PHASES.phaseCreateImportSession();
   }

   /**
    * Create an OVF import session for this request.
    * @return next phase.
    */
   public Phase phaseCreateImportSession() {
      // The session id must parse as a URI; URI.create throws IllegalArgumentException otherwise.
      URI sessionURI = URI.create(this.sessionID);
      logger.debug("Creating import session {0} for target {1}",
         this.sessionID,
         this.targetReference);
      ImportSessionTypes.CreateSpec sessionSpec = new ImportSessionTypes.CreateSpec();
      sessionSpec.setContentLibraryItem(this.libraryItemID);
      sessionSpec.setLocale(this.locale);
      sessionSpec.setSourceType(ImportSessionTypes.SourceType.CONTENT_LIBRARY_SOURCE);

      if (this.importFlags != null) {
         sessionSpec.setImportFlags(this.importFlags);
      } else {
         sessionSpec.setImportFlags(new ArrayList<String>());
      }

      IntermediateResultListener<String> future =
            new IntermediateResultListener<String>("ImportSession");
      // The listener is registered before the activity is submitted, so phaseReapCreateSession can
      // read the session creation result by this name.
      registerFuture(FUTURE_CREATE_IMPORT_SESSION, future);
      ImportSessionActivity activity = new ImportSessionActivity(
            sessionURI,
            this.targetInfo,
            sessionSpec,
            this.targetReference,
            future);
      // The submitted session activity is not awaited here. Later phases reach it by sessionID
      // through sendEvent.
      this.executor.submit(activity);
      logger.trace("Submitted import activity with session {0}", this.sessionID);

      return PHASES.phaseReapCreateSession();
   }

   /**
    * Wait until import session creation completion.
    * @return next phase.
    */
   public Phase phaseReapCreateSession() {
      try {
         // The result is expected to be this activity's own session id, which the assert checks
         // when assertions are enabled.
         String resultID = getFutureResult(FUTURE_CREATE_IMPORT_SESSION);
         assert this.sessionID.equals(resultID);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error("Unable to creation import session {0}", this.sessionID);
         // The underlying cause is preferred over the ExecutionException wrapper as the finish
         // value.
         return finish(cause != null ? cause : e);
      }

      Phase nextPhase = PHASES.phaseQueryParameters();
      List<ImportSessionTypes.State> waitStates = new ArrayList<ImportSessionTypes.State>();
      // Both ready and failed states end the wait. phaseQueryParameters tells them apart.
      waitStates.add(ImportSessionTypes.State.IMPORT_SELECTING_OVF_PARAMS);
      waitStates.add(ImportSessionTypes.State.IMPORT_ERROR);

      return PHASES.phaseWaitForSessionState(waitStates, nextPhase);
   }

   /**
    * Poll for session status until one of <code>waitStates</code> is reached.
    * @param waitStates wait until importSession state is one of these states.
    * @param nextPhase once the expected state is reached jump to this phase
    * @return next phase
    */
   public Phase phaseWaitForSessionState(List<ImportSessionTypes.State> waitStates, Phase nextPhase) {
      logger.debug("Retrieving info for OVF import session {0}", this.sessionID);
      // Each polling round submits a fresh info query and registers its future under the same
      // name. phaseQueryImportSession then reads that future.
      GetSessionInfoActivity<ImportSessionTypes.Info> activity = new GetSessionInfoActivity<ImportSessionTypes.Info>(
         this.sessionID,
         "QueryImportSession");
      ListenableFuture<ImportSessionTypes.Info> future = this.executor.submit(activity);
      registerFuture(FUTURE_QUERY_IMPORT_SESSION, future);
      return PHASES.phaseQueryImportSession(waitStates, nextPhase);
   }

   /**
    * Query the import session.
    * @param waitStates wait until importSession state is one of these states.
    * @param nextPhase once the expected state is reached jump to this phase
    * @return next phase
    */
   public Phase phaseQueryImportSession(List<ImportSessionTypes.State> waitStates, Phase nextPhase) {
      try {
         this.sessionInfo = getFutureResult(FUTURE_QUERY_IMPORT_SESSION);
         ImportSessionTypes.State currentState = this.sessionInfo.getState();
         // The new state is compared against every wait state. The first match jumps to nextPhase,
         // and no match loops back to poll again.
         for (ImportSessionTypes.State state : waitStates) {
            if (currentState == state) {
               logger.debug("State {0} reached for session {1}, next {2}",
                  currentState, this.sessionID, nextPhase);
               return nextPhase;
            }
         }
      } catch (ExecutionException ex) {
         logger.error(ex, "Unable to query import session {0}", this.sessionID);
         // A failed query ends the activity with a generic error that carries no message.
         return finish(OvfUnexpectedErrorFactory.noMessageVapiError());
      }

      // Polls again after POLL_INTERVAL_GET_SESSION_INFO, one query per 1000 ms. This code sets no
      // limit on the number of rounds.
      return PHASES.phaseWaitForSessionState(waitStates, nextPhase)
         .delayInMs(POLL_INTERVAL_GET_SESSION_INFO);
   }

   /**
    * Query instantiation parameters.
    * @return next phase
    */
   public Phase phaseQueryParameters() {
      assert this.sessionInfo != null;
      ImportSessionTypes.State currentState = this.sessionInfo.getState();
      // The session failed before parameter selection. Its errors, warnings and information are
      // copied into an unsuccessful result.
      if (currentState == ImportSessionTypes.State.IMPORT_ERROR) {
         LibraryItemTypes.ResultInfo errorResult = new LibraryItemTypes.ResultInfo();
         errorResult.setErrors(this.sessionInfo.getErrors());
         errorResult.setWarnings(this.sessionInfo.getWarnings());
         errorResult.setInformation(this.sessionInfo.getInformation());

         LibraryItemTypes.DeploymentResult result = new LibraryItemTypes.DeploymentResult();
         result.setError(errorResult);
         result.setSucceeded(false);
         if (!result.getSucceeded()) {
            // The task is marked failed with OvfImportFailed, while finish still receives the
            // result carrying the session's messages.
            this.failTask(new OvfImportFailed());
         }
         return finish(result);
      }

      // Trial instantiate with the collected parameters
      TryInstantiateImportActivity activity = new TryInstantiateImportActivity(
         this.sessionID,
         createParamsList());
      // The trial instantiate receives the full parameter list built from the spec.
      // phaseInstantiate reads its result by FUTURE_QUERY_OVF.
      ListenableFuture<?> future = this.executor.submit(activity);
      registerFuture(FUTURE_QUERY_OVF, future);
      return PHASES.phaseInstantiate();
   }

   /**
    * Query the consumer's OVF instantiation and attempt to instantiate the template.
    * @return next phase
    */
   @SuppressWarnings("unchecked")
   public Phase phaseInstantiate() {
      logger.debug("Obtained trial instantiate validation for session {0}", this.sessionID);
      ImportSessionTypes.OvfValidationResult ovfResult;
      OvfConsumer.OstNode intantiationOstNode;
      try {
         OvfTryInstantiateResult tryInstantiateResult = getFutureResult(FUTURE_QUERY_OVF);
         ovfResult = tryInstantiateResult.getOvfValidationResult();
         intantiationOstNode = tryInstantiateResult.getInstantiationOstNode();
      } catch (ExecutionException ex) {
         Throwable cause = ex.getCause();
         // A missing cause or any cause other than NotFound ends the activity with that cause.
         // NotFound is replaced by a generic error without a message.
         if (cause == null || !(cause instanceof NotFound)) {
            logger.error("Unable to query OVF parameters in library item {0}",
               this.libraryItemID);
            return finish(cause != null ? cause : ex);
         } else {
            logger.error(ex, "Unable to query OVF parameters in library item {0}",
                  this.libraryItemID);
            return finish(OvfUnexpectedErrorFactory.noMessageVapiError());
         }
      }

      // Any validation error stops the flow before the real instantiate is requested. The error,
      // warnings and information from the trial are returned as a failed result.
      if (ovfResult.getErrors().isEmpty() == false) {
         LibraryItemTypes.ResultInfo errorResult = new LibraryItemTypes.ResultInfo();
         errorResult.setErrors(ovfResult.getErrors());
         errorResult.setWarnings(ovfResult.getWarnings());
         errorResult.setInformation(ovfResult.getInformation());

         LibraryItemTypes.DeploymentResult result = new LibraryItemTypes.DeploymentResult();
         result.setError(errorResult);
         result.setSucceeded(false);
         if (!result.getSucceeded()) {
            this.failTask(new OvfImportFailed());
         }
         return finish(result);
      }

      List<Structure> queryOvfParams = ovfResult.getParameters();
      List<OvfWarning> queryWarnings = ovfResult.getWarnings();
      // A new client token names both the listener and the request, so its outcome can be matched
      // to this request.
      String resultName = ActivityUtils.newClientToken();
      IntermediateResultListener<Void> future = new IntermediateResultListener<Void>(resultName);
      registerFuture(FUTURE_INSTANTIATE_OVF, future);
      RequestStateActivityEvent event = new RequestStateActivityEvent(this, future, resultName,
            "InstantiateImportSession", queryOvfParams, queryWarnings, intantiationOstNode);
      // The parameters and warnings returned by the trial, plus its instantiation OstNode, are
      // sent to the running session activity rather than the ones built locally.
      this.executor.sendEvent(this.sessionID, ImportSessionActivity.class, event);
      return PHASES.phaseInstantiating();
   }

   /**
    * Wait until the import session completes or fails.
    * @return next phase
    */
   public Phase phaseInstantiating() {
      logger.debug("Instantiate request submission completed for session {0}", this.sessionID);
      List<ImportSessionTypes.State> waitStates = new ArrayList<ImportSessionTypes.State>();
      // Waiting ends on either completion or error, and phaseQuerySessionResult handles both.
      waitStates.add(ImportSessionTypes.State.IMPORT_COMPLETED);
      waitStates.add(ImportSessionTypes.State.IMPORT_ERROR);
      Phase nextPhase = PHASES.phaseQuerySessionResult();
      return PHASES.phaseWaitForSessionState(waitStates, nextPhase);
   }

   /**
    * Query the import session result.
    * @return next phase
    */
   public Phase phaseQuerySessionResult() {
      logger.debug("Retrieve info for OVF import session {0}", this.sessionID);
      GetSessionInfoActivity<ImportSessionTypes.Info> activity = new GetSessionInfoActivity<ImportSessionTypes.Info>(
         this.sessionID,
         "QueryImportSession");
      ListenableFuture<ImportSessionTypes.Info> future = this.executor.submit(activity);
      // This future is read only by phaseSessionResult, which builds the final result from it.
      registerFuture(FUTURE_QUERY_RESULT, future);
      return PHASES.phaseSessionResult();
   }

   /**
    * Retrieve the VM and/or vApp.
    * @return next phase
    */
   public Phase phaseSessionResult() {
      logger.debug("Retrieve info for OVF import session {0}", this.sessionID);
      try {
         // This local variable holds the final session info and shadows the sessionInfo field.
         ImportSessionTypes.Info sessionInfo = getFutureResult(FUTURE_QUERY_RESULT);
         LibraryItemTypes.ResultInfo errorResult = new LibraryItemTypes.ResultInfo();
         errorResult.setErrors(sessionInfo.getErrors());
         errorResult.setWarnings(sessionInfo.getWarnings());
         errorResult.setInformation(sessionInfo.getInformation());

         LibraryItemTypes.DeploymentResult result = new LibraryItemTypes.DeploymentResult();
         result.setError(errorResult);
         // Success means the session reported no errors. Any error marks the task failed, and no
         // resource id is set.
         result.setSucceeded(errorResult.getErrors().isEmpty());
         if (!result.getSucceeded()) {
            this.failTask(new OvfImportFailed());
         } else {
            // Populate the result
            LibraryItemTypes.DeployableIdentity id = new LibraryItemTypes.DeployableIdentity();
            String vmID = sessionInfo.getVmId();
            String vappID = sessionInfo.getVappId();
            // When both ids are present, the VM id wins and the result type is VirtualMachine.
            assert vmID != null || vappID != null;
            if (vmID != null) {
               id.setType("VirtualMachine");
               id.setId(vmID);
            } else if (vappID != null) {
               id.setType("VirtualApp");
               id.setId(vappID);
            }
            result.setResourceId(id);
         }
         return finish(result);
      } catch (ExecutionException ex) {
         logger.error(ex, "Unable to query import session {0}", this.sessionID);
         return finish(OvfUnexpectedErrorFactory.noMessageVapiError());
      }
   }

   @Override
   public Phase phaseFinally() {
      // sessionID is set by the parameterized constructor, so cleanup runs for every activity
      // built that way.
      if (this.sessionID != null) {
         logger.debug("Cleaning up import session {0}", this.sessionID);
         try {
            RequestStateActivityEvent event = new RequestStateActivityEvent(
               this,
               null,
               null,
               "DeleteImportSession");
            this.executor.sendEvent(this.sessionID, ImportSessionActivity.class, event);
         } catch (SimpleActivityExecutor.ActivityNotFound ex) {
            logger.debug("Import session {0} no longer exists", this.sessionID);
         }
      }
      return super.phaseFinally();
   }
}
