/*
 * Parses the OVF in a content library item into an OvfSummary by running a short-lived import
 * session against it. The phases run in a chain. First it creates the import session through an
 * ImportSessionActivity, then waits for that activity to report creation. It then polls the
 * session until it is selecting OVF parameters or has failed. Next it submits a try-instantiate
 * with name/product and EULA parameters and converts the returned parameters into the summary.
 * sessionID is this activity's own entity id and is the shared link: the import session is
 * created, polled, queried and deleted under that id. phaseFinally deletes the session again.
 */
package com.vmware.ovfs.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovfs.activities.events.RequestStateActivityEvent;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.ovfs.params.OvfTryInstantiateResult;
import com.vmware.ovfs.util.ImportUtil;
import com.vmware.ovfs.util.IntermediateResultListener;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcenter.ovf.DatastoreDiskGroup;
import com.vmware.vcenter.ovf.DatastoreMappingParams;
import com.vmware.vcenter.ovf.EulaParams;
import com.vmware.vcenter.ovf.ImportSessionTypes.CreateSpec;
import com.vmware.vcenter.ovf.ImportSessionTypes.Info;
import com.vmware.vcenter.ovf.ImportSessionTypes.OvfValidationResult;
import com.vmware.vcenter.ovf.ImportSessionTypes.SourceType;
import com.vmware.vcenter.ovf.ImportSessionTypes.State;
import com.vmware.vcenter.ovf.LibraryItemTypes.DeploymentTarget;
import com.vmware.vcenter.ovf.LibraryItemTypes.OvfSummary;
import com.vmware.vcenter.ovf.LibraryItemTypes.ResourcePoolDeploymentSpec;
import com.vmware.vcenter.ovf.NameAndProductParams;
import com.vmware.vcenter.ovf.NetworkMappingParams;
import com.vmware.vcenter.ovf.OvfParams;
import com.vmware.vcenter.ovf.SourceNetwork;
import com.vmware.vcenter.ovf.StorageDiskGroup;
import com.vmware.vcenter.ovf.StorageMappingParams;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

/** Simple Activity wrapper for parsing OVF in a LibraryItem.
 *  It creates a temporary import session for the library item, runs a
 *  try-instantiate with default parameters and deletes the session when done.
 */
@TransientActivity
public class ParseLibraryItemActivity extends SimpleTaskActivity<OvfSummary> implements SimpleActivityValidator {
  private static final Logger logger = LoggerHelper.getLogger(ParseLibraryItemActivity.class);
  /**
   * Phases return calls on this object to name the phase that runs next, with any arguments (such
   * as the target states) carried along.
   */
  private static final ParseLibraryItemActivity PHASES = Phases.of(ParseLibraryItemActivity.class);

  /**
   * Delay in milliseconds between two session-state queries while polling.
   */
  private static final long POLL_INTERVAL_GET_SESSION_INFO = 1000;
  /**
   * Task type name passed to the superclass constructor.
   */
  private static final String TASK_INSTANTIATE = "com.vmware.ovfs.LibraryItem.parse";
  /**
   * Future keys. Each phase that submits work registers its future under one of these keys, and
   * the phase after it reads the result back by the same key.
   */
  private static final String FUTURE_CREATE_IMPORT_SESSION = "parse-create-importsession";
  private static final String FUTURE_QUERY_IMPORT_SESSION  = "parse-query-importsession";
  private static final String FUTURE_QUERY_OVF             = "parse-query-ovf";

  @Autowired
  private SimpleActivityExecutor executor;

  private String libraryItemID; // item to instantiate
  private boolean acceptEULA;
  private String resourcePoolID;
  private String hostID;
  private String folderID;

  /**
   * Passed both to the superclass as the task target and to the import session activity.
   */
  ManagedObjectReference targetReference;

  /**
   * Built once in the constructor from the deployment target. It is checked in validate() and
   * handed to the import session.
   */
  private TargetInfo targetInfo;

  /**
   * Equals this activity's entity id, so the import session activity gets the same id and can be
   * polled and deleted by it.
   */
  private String sessionID;
  /**
   * Stays null until phaseReap fills it in.
   */
  private OvfSummary instantiateInfo;

  public ParseLibraryItemActivity() {
    super();
  }

  public ParseLibraryItemActivity(String entityId,
                                  String libraryItemId,
                                  DeploymentTarget deploymentTarget,
                                  ResourcePoolDeploymentSpec deploymentSpec,
                                  ManagedObjectReference target) {
    super(entityId,
          ActivityUtils.newEntityId().toString(),
          TASK_INSTANTIATE,
          target);
    this.libraryItemID = libraryItemId;
    // Only the EULA flag is read from deploymentSpec; it ends up in the EulaParams sent to
    // try-instantiate.
    this.acceptEULA = deploymentSpec.getAcceptAllEULA();
    this.resourcePoolID = deploymentTarget.getResourcePoolId();
    this.hostID = deploymentTarget.getHostId();
    this.folderID = deploymentTarget.getFolderId();
    // Must follow the super call, because getEntityId reads the id the superclass constructor
    // stored.
    this.sessionID = this.getEntityId();
    this.targetInfo = TargetInfo.resourcePool(resourcePoolID, this.hostID, this.folderID);
    this.instantiateInfo = null;
    this.targetReference = target;
  }

  @Override
  public void initTargetName() {
  }

  /**
   * The type string is set to the simple class name because parseOvfParams dispatches on that same
   * string when reading parameters back.
   */
  private NameAndProductParams createNameAndProductParams() {
    NameAndProductParams nameProd = new NameAndProductParams();
    nameProd.setType(NameAndProductParams.class.getSimpleName());
    return nameProd;
  }

  private EulaParams createEulaParams() {
    EulaParams eula = new EulaParams();
    eula.setType(EulaParams.class.getSimpleName());
    eula.setAllEULAAccepted(acceptEULA);
    return eula;
  }

  /**
   * Only name/product and EULA entries are sent, so every other section is left at
   * try-instantiate's defaults.
   */
  private List<Structure> createParamsList() {
    List<Structure> params = new ArrayList<>();
    NameAndProductParams nameProdParams = createNameAndProductParams();
    params.add(nameProdParams);
    EulaParams eulaParams = createEulaParams();
    params.add(eulaParams);
    return params;
  }

  /**
   * Returns the names of the source networks in order. Both branches return the same list, which
   * is empty when there are no source networks.
   */
  private List<String> parseNetworkParams(final NetworkMappingParams networkMappingParams) {
    List<String> retval = new ArrayList<String>();
    if (!networkMappingParams.getSourceNetworks().isEmpty()) {
      for (SourceNetwork source : networkMappingParams.getSourceNetworks()) {
        retval.add(source.getName());
      }
      return retval;
    } else {
      // no networks
      return retval;
    }
  }

  /**
   * Collects the ids of the datastore disk groups, or returns an empty list when there are none.
   */
  private List<String> parseDatastoreParams(final DatastoreMappingParams datastoreMappingParams) {
    List<String> retval = new ArrayList<String>();
    if (!datastoreMappingParams.getDiskGroups().isEmpty()) {
      for (DatastoreDiskGroup diskGroups : datastoreMappingParams.getDiskGroups()) {
        retval.add(diskGroups.getId());
      }
      return retval;
    } else {
      // no diskgroups
      return retval;
    }
  }

  /**
   * Collects the ids of the storage-profile disk groups, or returns an empty list when there are
   * none.
   */
  private List<String> parseStorageProfileParams(final StorageMappingParams storageMappingParams) {
    List<String> retval = new ArrayList<String>();
    if (!storageMappingParams.getDiskGroups().isEmpty()) {
      for (StorageDiskGroup diskGroups : storageMappingParams.getDiskGroups()) {
        retval.add(diskGroups.getId());
      }
      return retval;
    } else {
      // no diskgroups
      return retval;
    }
  }

  /**
   * Builds the summary by matching each entry's type string against the known parameter classes; a
   * null list gives an empty summary. Example: [NameAndProductParams, X] sets name and annotation,
   * and X goes into additionalParams. Datastore and storage mappings both call setStorageGroups,
   * so whichever comes later in the list wins.
   */
  private OvfSummary parseOvfParams(List<Structure> params) {
    OvfSummary summary = new OvfSummary();
    List<Structure> additionalOvfParams = new ArrayList<>();
    if (params != null) {
      for (Structure param : params) {
        // Every entry is first converted to the base OvfParams only to read its type. Entries of
        // unknown type are kept in this base form.
        final OvfParams baseParams = param._convertTo(OvfParams.class);
        final String type = baseParams.getType();
        if (type.equals(NameAndProductParams.class.getSimpleName())) {
          final NameAndProductParams realParams = param._convertTo(NameAndProductParams.class);
          summary.setName(realParams.getName());
          summary.setAnnotation(realParams.getAnnotation());
        } else if (type.equals(EulaParams.class.getSimpleName())) {
          final EulaParams realParams = param._convertTo(EulaParams.class);
          summary.setEULAs(realParams.getEulas());
        } else if (type.equals(NetworkMappingParams.class.getSimpleName())) {
          final NetworkMappingParams realParams = param._convertTo(NetworkMappingParams.class);
          summary.setNetworks(parseNetworkParams(realParams));
        } else if (type.equals(DatastoreMappingParams.class.getSimpleName())) {
          final DatastoreMappingParams realParams = param._convertTo(DatastoreMappingParams.class);
          summary.setStorageGroups(parseDatastoreParams(realParams));
        } else if (type.equals(StorageMappingParams.class.getSimpleName())) {
          final StorageMappingParams realParams = param._convertTo(StorageMappingParams.class);
          summary.setStorageGroups(parseStorageProfileParams(realParams));
        } else {
          additionalOvfParams.add(baseParams);
        }
      }
      // additionalParams stays unset rather than being set to an empty list.
      if (!additionalOvfParams.isEmpty()) {
        summary.setAdditionalParams(additionalOvfParams);
      }
    }
    return summary;
  }

  /**
   * ImportUtil returns an Error or null; any Error is thrown unchanged, which rejects the activity
   * before any phase runs.
   */
  @Override
  public void validate() {
    // delegate validation
    com.vmware.vapi.std.errors.Error error = ImportUtil.validateTargetInfo(targetInfo);

    // throw any errors from delegated validation code
    if (error != null) {
      throw error;
    }
  }

  @Override
  public Phase phaseBegin() {
    logger.debug("Instantiate activity for library item {0}", libraryItemID);
    return PHASES.phaseCreateImportSession();
  }

  /** Submits an import session activity for the library item.
   */
  public Phase phaseCreateImportSession() {
    // Reuses this activity's id string as the import session's entity URI.
    URI entityId = URI.create(sessionID);
    logger.debug("Creating import session {0} for target {1}", sessionID, targetReference);
    CreateSpec createSpec = new CreateSpec();
    createSpec.setContentLibraryItem(libraryItemID);
    createSpec.setSourceType(SourceType.CONTENT_LIBRARY_SOURCE);
    createSpec.setImportFlags(new ArrayList<>());
    // The listener is registered as the creation future before the activity is submitted, so
    // phaseReapCreateSession can read it under FUTURE_CREATE_IMPORT_SESSION.
    IntermediateResultListener<String> listener = new IntermediateResultListener<String>("ImportSession");
    registerFuture(FUTURE_CREATE_IMPORT_SESSION, listener);
    ImportSessionActivity createImportSessionActivity = new ImportSessionActivity(entityId,
                                                                                  targetInfo,
                                                                                  createSpec,
                                                                                  targetReference,
                                                                                  listener);
    executor.submit(createImportSessionActivity);
    logger.trace("Submitted import activity with session {0}", sessionID);
    return PHASES.phaseReapCreateSession();
  }

  /** Waits for the import session to be created, then polls it until it is
   *  ready for selecting OVF parameters or has failed.
   */
  public Phase phaseReapCreateSession() {
    // The listener's result is expected to be the session id. The assert only runs when JVM
    // assertions are enabled.
    String result = null;
    try {
      result = getFutureResult(FUTURE_CREATE_IMPORT_SESSION);
      assert sessionID.equals(result);
    } catch (ExecutionException ex) {
      Throwable cause = ex.getCause();
      logger.error("Unable to creation import session {0}", sessionID);
      // Finishes with the unwrapped cause when there is one, otherwise with the ExecutionException
      // itself.
      return (finish(cause != null ? cause : ex));
    }

    // Both IMPORT_SELECTING_OVF_PARAMS and IMPORT_ERROR resume into phaseQueryParameters. The next
    // phase is only named here; it runs once the wait loop reaches one of those states.
    Phase nextPhase = PHASES.phaseQueryParameters();
    List<State> resumeStates = new ArrayList<>();
    resumeStates.add(State.IMPORT_SELECTING_OVF_PARAMS);
    resumeStates.add(State.IMPORT_ERROR);

    return PHASES.phaseWaitForSessionState(resumeStates, nextPhase);
  }

  /** Simple utility phase to wait for an import session state.
   *  The session is polled until it is in one of the target states,
   *  then the target phase runs.
   *
   * @param targetStates states to wait for
   * @param targetPhase phase to continue with once a target state is reached
   */
  public Phase phaseWaitForSessionState(List<State> targetStates,
                                        Phase targetPhase) {
    logger.debug("Retrieving info for OVF import session {0}", sessionID);
    // Each polling round submits a new GetSessionInfoActivity and registers its future under the
    // same key.
    GetSessionInfoActivity<Info> queryImportSession =
        new GetSessionInfoActivity<Info>(sessionID, "QueryImportSession");
    ListenableFuture<Info> queryImportResult = executor.submit(queryImportSession);
    registerFuture(FUTURE_QUERY_IMPORT_SESSION, queryImportResult);
    return PHASES.phaseQueryImportSession(targetStates, targetPhase);
  }

  public Phase phaseQueryImportSession(List<State> targetStates,
                                       Phase targetPhase) {
    Info info = null;
    try {
      info = getFutureResult(FUTURE_QUERY_IMPORT_SESSION);
      State currentState = info.getState();
      // Stops at the first target state equal to the current state and continues with targetPhase.
      for (State state : targetStates) {
        if (currentState == state) {
          logger.debug("State {0} reached for session {1}, next {2}", currentState, sessionID, targetPhase);
          return targetPhase;
        }
      }
    } catch (ExecutionException ex) {
      logger.error(ex, "Unable to query import session {0}", sessionID);
      // A query failure is logged with its cause but finished with a generic error that carries no
      // message.
      return finish(OvfUnexpectedErrorFactory.noMessageVapiError());
    }

    // need to poll
    return PHASES.phaseWaitForSessionState(targetStates,
                                     targetPhase).delayInMs(POLL_INTERVAL_GET_SESSION_INFO);
  }

  public Phase phaseQueryParameters() {
    TryInstantiateImportActivity tryInstantiateImportActivity =
        new TryInstantiateImportActivity(sessionID, createParamsList());
    ListenableFuture<?> tryInstantiate = executor.submit(tryInstantiateImportActivity);
    registerFuture(FUTURE_QUERY_OVF, tryInstantiate);
    return PHASES.phaseReap();
  }

  public Phase phaseReap() {
    logger.debug("Obtained trial instantiate validation for session {0}", sessionID);
    OvfValidationResult validation = null;
    try {
      // The future's result is read as OvfTryInstantiateResult, which must match what
      // TryInstantiateImportActivity completes with.
      OvfTryInstantiateResult tryInstantiateResult = getFutureResult(FUTURE_QUERY_OVF);
      validation = tryInstantiateResult.getOvfValidationResult();
    } catch (ExecutionException ex) {
      Throwable cause = ex.getCause();
      // NotFound is replaced by a generic error, while any other cause is passed to finish as it
      // is.
      if (cause != null && cause instanceof NotFound) {
        logger.error(ex, "Unable to query OVF parameters in library item {0}", libraryItemID);
        return finish(OvfUnexpectedErrorFactory.noMessageVapiError());
      } else {
        logger.error("Unable to query OVF parameters in library item {0}", libraryItemID);
        return (finish(cause != null ? cause : ex));
      }
    }

    // The parameters are only parsed when the validation has no errors. Otherwise an empty summary
    // is returned and the errors are only logged.
    if (validation.getErrors().isEmpty()) {
      this.instantiateInfo = parseOvfParams(validation.getParameters());
    } else {
      // try-instantiate with default parameters reported errors,
      // so return an empty summary.
      this.instantiateInfo = new OvfSummary();
      logger.warn("Unexpected OVF errors from try-instantiate. {0}", validation.getErrors());
    }
    return (finish(this.instantiateInfo));
  }

  @Override
  public Phase phaseFinally() {
    // sessionID is set only by the full constructor; an instance built by the no-arg constructor
    // skips cleanup.
    if (sessionID != null) {
      logger.debug("Cleaning up import session {0}", sessionID);
      try {
        // Asks the import session activity, addressed by sessionID and its class, to delete the
        // session.
        RequestStateActivityEvent targetEvent =
            new RequestStateActivityEvent(this,
                                          null,
                                          null,
                                          "DeleteImportSession");
        // throws ActivityNotFound if the import session activity no longer exists
        executor.sendEvent(sessionID, ImportSessionActivity.class, targetEvent);
      }
      catch(SimpleActivityExecutor.ActivityNotFound ex) {
        // The session activity may already be gone; that case is logged and ignored so cleanup
        // does not fail the activity.
        logger.debug("Import session {0} no longer exists", sessionID);
      }
    }
    return super.phaseFinally();
  }
}
