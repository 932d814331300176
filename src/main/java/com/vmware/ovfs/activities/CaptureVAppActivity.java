/*
 * Copies a VM or vApp into a content library item. The constructor takes the source id for the
 * matching source type, validate rejects bad ids, and initTargetName resolves a display name. The
 * phases submit an ExportSessionActivity and wait on its listener for the session to be created.
 * They then poll the session about once per second with a fresh GetSessionInfoActivity until it
 * reaches EXPORT_COMPLETED or EXPORT_ERROR, and query it once more to build the CreateResult.
 * sessionID ties everything together: it is the export session's URI, it identifies the session in
 * each info query, and it addresses the delete event sent in phaseFinally.
 */
package com.vmware.ovfs.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.content.Library;
import com.vmware.content.library.Item;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.activities.events.RequestStateActivityEvent;
import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.ovfs.util.IntermediateResultListener;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ExportSessionTypes;
import com.vmware.vcenter.ovf.LibraryItemTypes;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.fault.OvfExportFailed;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Activity to capture a virtual machine or vApp into a library item.  Runs an
 * ExportSessionActivity with the ovf library service.  Only takes responsibility
 * for the ovf export; any underlying vc calls are part of ExportSessionActivity.
 *
 */
@TransientActivity
public class CaptureVAppActivity extends SimpleTaskActivity<LibraryItemTypes.CreateResult> implements SimpleActivityValidator {

   private static final Logger logger                        = LoggerHelper.getLogger(CaptureVAppActivity.class);

   private static final CaptureVAppActivity PHASES                    = Phases.of(CaptureVAppActivity.class);
   /**
    * 1 * 1000 gives 1000 ms, the delay between two state queries.
    */
   private static final long   POLL_INTERVAL_GET_SESSION_INFO = 1 * 1000;

   // Task type passed to the task activity.
   private static final String TASK_CAPTURE                   = "com.vmware.ovfs.LibraryItem.capture";

   // Future used to create export session.
   private static final String FUTURE_CREATE_EXPORT_SESSION = "capture-create-export-session";
   // Future used to query export session information while waiting for session to complete.
   private static final String FUTURE_QUERY_EXPORT_SESSION  = "capture-query-export-session";
   // Future used to query final result of export session.
   private static final String FUTURE_QUERY_RESULT          = "capture-query-result";

   @Autowired
   private SimpleActivityExecutor    executor;

   @Autowired
   @Qualifier("ovfLibrary")
   private Library library;

   @Autowired
   @Qualifier("ovfLibraryItem")
   private Item    libraryItem;

   // Used to determine VM or vApp based capture source
   private String sourceType;
   /**
    * At most one of vmID and vAppID is set; a source type other than VirtualApp or VirtualMachine
    * leaves both null, and validate rejects that.
    */
   private String vmID;
   private String vAppID;

   private String       libraryID;
   private String       libraryItemID;
   private String       name;
   private String       description;
   /**
    * Passed unchanged into the export session's create spec as its export flags.
    */
   private List<String> exportFlags;
   /**
    * Taken from getEntityId(), not from the constructor's sessionID parameter; it names the export
    * session, its info queries and the delete event.
    */
   private String       sessionID;

   ManagedObjectReference targetReference;

   /**
    * This constructor is used for typeMapping only. Do not call it directly.
    */
   public CaptureVAppActivity() {
   }

   public CaptureVAppActivity(
         String sessionID, LibraryItemTypes.DeployableIdentity source, LibraryItemTypes.CreateTarget target,
         LibraryItemTypes.CreateSpec createSpec, ManagedObjectReference targetRef
   ) {
      // The sessionID parameter is used only here; the field of the same name is filled from
      // getEntityId() further down.
      super(sessionID, ActivityUtils.newEntityId().toString(), TASK_CAPTURE, targetRef);

      this.sourceType = source.getType();

      // Plain string comparison, so the source type must match "VirtualApp" or "VirtualMachine"
      // exactly, including case.
      if ("VirtualApp".equals(sourceType)) {
         this.vmID = null;
         this.vAppID = source.getId();
      } else if ("VirtualMachine".equals(sourceType)) {
         this.vmID = source.getId();
         this.vAppID = null;
      }

      this.libraryID = target.getLibraryId();
      this.libraryItemID = target.getLibraryItemId();

      this.name = createSpec.getName();
      this.description = createSpec.getDescription();
      this.exportFlags = createSpec.getFlags();

      this.sessionID = getEntityId();
      this.targetReference = targetRef;
   }

   public void initTargetName() {
      // With no item id the target name comes from the library; otherwise it comes from the item.
      if (libraryItemID == null) {
         try {
            setTargetName(library.get(this.libraryID).getName());
         } catch (NotFound nf) {
            // Fall back to the library id as target name.
            setTargetName(this.libraryID);
         }
      } else {
         try {
            setTargetName(libraryItem.get(this.libraryItemID).getName());
         } catch (NotFound nf) {
            // Fall back to the library item id as target name.
            setTargetName(this.libraryItemID);
         }
      }
   }

   /**
    * The checks run in order: the source id, then the library id, then the optional item id, and
    * the first failure is thrown. For example, a library id of "abc" fails the UUID test and
    * raises NotFound naming "abc".
    */
   public void validate() {
      if (this.vmID == null && this.vAppID == null) {
         throw new VapiErrorBuilder(InvalidArgument.class)
               .append(MessageKeys.capture_invalid_source_type).build();
      }

      if (StringUtils.isBlank(this.libraryID) || !IdUtils.isUuid(this.libraryID)) {
         throw new VapiErrorBuilder(NotFound.class).append(MessageKeys.object_not_found, libraryID).build();
      }

      // A null item id is allowed; an item id that is present but blank or not a UUID is rejected.
      if (this.libraryItemID != null) {
         if (StringUtils.isBlank(this.libraryItemID) || !IdUtils.isUuid(this.libraryItemID)) {
            throw new VapiErrorBuilder(NotFound.class).append(MessageKeys.object_not_found, libraryItemID).build();
         }
      }
   }

   /**
    * Logs the capture source and moves on to creating the export session.
    *
    * @return next phase, create the export session
    */
   @Override
   public Phase phaseBegin() {
      if (vmID != null) {
         logger.debug("Capture activity for vm {0}, target library {1}", vmID, libraryID);
      } else if (vAppID != null) {
         logger.debug("Capture activity for vApp {0}, target library {1}", vAppID, libraryID);
      }
      return PHASES.phaseCreateExportSession();
   }


   public Phase phaseCreateExportSession() {
      // URI.create throws IllegalArgumentException if sessionID is not valid URI syntax.
      URI sessionURI = URI.create(sessionID);
      logger.debug("Creating export session {0} for target {1}", sessionID, targetReference);

      ExportSessionTypes.CreateSpec createSpec = new ExportSessionTypes.CreateSpec();
      createSpec.setContentLibrary(this.libraryID);
      createSpec.setContentLibraryItem(this.libraryItemID);
      createSpec.setDescription(this.description);
      createSpec.setName(this.name);
      createSpec.setExportFlags(this.exportFlags);
      // The export goes to a content library, using the library and item ids set above.
      createSpec.setTargetType(ExportSessionTypes.TargetType.CONTENT_LIBRARY_TARGET);

      ExportSessionTypes.SourceInfo sourceInfo = new ExportSessionTypes.SourceInfo();
      // Only one of the two ids is non-null, so exactly one source field is filled.
      if (vmID != null) {
         sourceInfo.setVmId(vmID);
      } else if (vAppID != null) {
         sourceInfo.setVappId(vAppID);
      }

      // The listener is registered as this activity's future and handed to the child activity,
      // which reports the created session through it.
      IntermediateResultListener<String> resultListener = new IntermediateResultListener<>("ExportSession");
      registerFuture(FUTURE_CREATE_EXPORT_SESSION, resultListener);

      ExportSessionActivity activity = new ExportSessionActivity(
            sessionURI, sourceInfo, createSpec, targetReference, resultListener);
      // The export runs as a separate activity; this one only waits on the listener and polls the
      // session's state.
      executor.submit(activity);
      logger.trace("Submitted export activity with session {0}", sessionID);
      return PHASES.phaseReapCreateSession();
   }

   public Phase phaseReapCreateSession() {
      try {
         String sessionID = getFutureResult(FUTURE_CREATE_EXPORT_SESSION);
         assert sessionID == this.sessionID;
      } catch (ExecutionException e) {
         // The wrapped cause is preferred as the failure; the ExecutionException itself is used
         // only when it has no cause.
         Throwable cause = e.getCause();
         logger.error("Unable to create export session {0}", this.sessionID);
         return finish(cause != null ? cause : e);
      }

      Phase successPhase = PHASES.phaseQuerySessionResult();
      // EXPORT_ERROR is a stop state too, so a failed export still reaches
      // phaseQuerySessionResult, which reports its errors.
      List<ExportSessionTypes.State> waitStates = new ArrayList<>();
      waitStates.add(ExportSessionTypes.State.EXPORT_COMPLETED);
      waitStates.add(ExportSessionTypes.State.EXPORT_ERROR);
      return PHASES.phaseWaitForSessionState(waitStates, successPhase);
   }

   /**
    * Wait for the target session to be in one of the expected states.  Retrieve the current
    * session state, then sleep before checking again if the state was not one of the expected states
    */
   public Phase phaseWaitForSessionState(List<ExportSessionTypes.State> states, Phase nextPhase) {
      logger.debug("Retrieving info for OVF export session {0}", this.sessionID);
      // A new query activity is submitted on every poll, and each result replaces the previous one
      // under the same key.
      GetSessionInfoActivity<ExportSessionTypes.Info> info = new GetSessionInfoActivity<>(
            this.sessionID, "QueryExportSession");
      ListenableFuture<ExportSessionTypes.Info> future = executor.submit(info);
      registerFuture(FUTURE_QUERY_EXPORT_SESSION, future);
      return PHASES.phaseQueryExportSession(states, nextPhase);
   }

   public Phase phaseQueryExportSession(List<ExportSessionTypes.State> states, Phase nextPhase) {
      try {
         ExportSessionTypes.Info res = getFutureResult(FUTURE_QUERY_EXPORT_SESSION);
         ExportSessionTypes.State currentState = res.getState();
         // If the current state matches none in the list, the loop falls through and another poll
         // is scheduled.
         for (ExportSessionTypes.State state : states) {
            if (currentState == state) {
               logger.debug(
                     "State {0} reached for session {1}, next {2}",
                     currentState, this.sessionID, nextPhase);
               return nextPhase;
            }
         }
      } catch (ExecutionException e) {
         logger.error(e, "Unable to query export session {0}", this.sessionID);
         return finish(OvfUnexpectedErrorFactory.noMessageVapiError());
      }

      // Re-enters the wait phase after 1000 ms; polling continues until a listed state appears or
      // a query throws.
      return PHASES.phaseWaitForSessionState(states, nextPhase).delayInMs(POLL_INTERVAL_GET_SESSION_INFO);
   }

   /**
    * Query the final result of the export session.  The next phase finishes with a LibraryItemTypes.CreateResult
    */
   public Phase phaseQuerySessionResult() {
      logger.debug("Retrieve info for export session {0}", this.sessionID);
      GetSessionInfoActivity<ExportSessionTypes.Info> info = new GetSessionInfoActivity<>(
            this.sessionID, "QueryExportSession");
      ListenableFuture<ExportSessionTypes.Info> future = executor.submit(info);
      registerFuture(FUTURE_QUERY_RESULT, future);
      return PHASES.phaseSessionResult();
   }

   public Phase phaseSessionResult() {
      logger.debug("Retrieve info for export session {0}", this.sessionID);
      try {
         ExportSessionTypes.Info res = getFutureResult(FUTURE_QUERY_RESULT);
         LibraryItemTypes.ResultInfo info = new LibraryItemTypes.ResultInfo();
         info.setErrors(res.getErrors());
         info.setWarnings(res.getWarnings());
         info.setInformation(res.getInformation());

         LibraryItemTypes.CreateResult createResult = new LibraryItemTypes.CreateResult();
         // The ResultInfo carries the errors, warnings and information together, not only the
         // errors.
         createResult.setError(info);
         // Success means the session reported no errors; for example, a single error makes
         // succeeded false.
         createResult.setSucceeded(info.getErrors().isEmpty());
         createResult.setOvfLibraryItemId(res.getLibraryItemId());

         if (!createResult.getSucceeded()) {
            // The task is marked failed, yet the activity still finishes with createResult so the
            // caller receives the error details.
            failTask(new OvfExportFailed());
         }
         return finish(createResult);
      } catch (ExecutionException e) {
         logger.error(e, "Unable to query export session {0}", this.sessionID);
         return finish(OvfUnexpectedErrorFactory.noMessageVapiError());
      }
   }

   @Override
   public Phase phaseFinally() {
      // A DeleteExportSession event is sent to the child activity addressed by sessionID;
      // ActivityNotFound means that activity has already ended and is only logged.
      if (sessionID != null) {
         logger.debug("Cleaning up export session {0}", sessionID);
         try {
            RequestStateActivityEvent deleteEvent = new RequestStateActivityEvent(
                  this, null, null, "DeleteExportSession");
            executor.sendEvent(sessionID, ExportSessionActivity.class, deleteEvent);
         } catch (SimpleActivityExecutor.ActivityNotFound e) {
            logger.debug("export session {0} no longer exists", sessionID);
         }
      }
      // The base class's finally handling still runs after the cleanup event.
      return super.phaseFinally();
   }

}
