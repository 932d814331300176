/*
 * Runs one OVF export of a VM or vApp as a chain of phases: each phase starts an asynchronous
 * call, registers its future under a name, and returns the next phase, which reads that named
 * future. Control goes from reading the source's power state (snapshotting a powered-on VM)
 * through getting and polling an export lease, building the vApp tree and OVF descriptor, to a
 * transfer session for a download target or a content library update session plus transfer session
 * for a library target. phaseMonitorSession then loops on a delay: it consumes prefetched transfer
 * or update-session states, renews the timeout on progress, and reacts to expiry, deletion and
 * cancellation. Callers reach a running session through RequestStateActivityEvent requests in
 * handleActivityEvent. Failures before the session exists end the activity through finish; later
 * failures go through setErrorState, which moves the session to EXPORT_ERROR and releases the
 * lease, transfer session and library resources through failTask.
 */
package com.vmware.ovfs.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.content.Library;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.content.library.item.UpdateSession;
import com.vmware.content.library.item.UpdateSessionModel;
import com.vmware.content.library.item.updatesession.File;
import com.vmware.content.library.item.updatesession.FileTypes;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfManager;
import com.vmware.ovfs.OvfManager.CreateOvfDescriptorResult;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.activities.events.IntermediateExceptionActivityEvent;
import com.vmware.ovfs.activities.events.IntermediateResultActivityEvent;
import com.vmware.ovfs.activities.events.RequestStateActivityEvent;
import com.vmware.ovfs.activities.state.OvfTransferItem;
import com.vmware.ovfs.events.OvfEventType;
import com.vmware.ovfs.events.VcEventHelper;
import com.vmware.ovfs.impl.OvfParseErrorFactory;
import com.vmware.ovfs.impl.OvfServerErrorFactory;
import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.ovfs.util.DatastoreUtil;
import com.vmware.ovfs.util.ExportUtil;
import com.vmware.ovfs.util.IntermediateResultListener;
import com.vmware.ovfs.util.LibraryItemServiceUtil;
import com.vmware.ovfs.util.OvfFaultUtil;
import com.vmware.ovfs.util.TransferServiceUtil;
import com.vmware.ovfs.util.TransferServiceUtil.TransferProgressSummary;
import com.vmware.ovfs.util.UpdateSessionUtil;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.util.ExceptionConverter;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ExportSessionTypes;
import com.vmware.vcenter.ovf.ExportSessionTypes.State;
import com.vmware.vcenter.ovf.ExportSessionTypes.TargetContentType;
import com.vmware.vcenter.ovf.ExportSessionTypes.TargetType;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfFileInfo;
import com.vmware.vcenter.ovf.OvfWarning;
import com.vmware.vcenter.vdcs.VAppModel;
import com.vmware.vcenter.vdcs.VirtualMachineModel;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.events.ActivityEvent;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.config.ConfigKey;
import com.vmware.vdcs.config.VdcsConfiguration;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vim.binding.vim.HttpNfcLease.DeviceUrl;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vim.binding.vim.event.Event.EventSeverity;
import com.vmware.vim.binding.vim.external.ContentLibraryItem;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.OvfExportFailed;
import com.vmware.vim.binding.vim.fault.SnapshotFault;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.fault.Timedout;
import com.vmware.vim.binding.vim.fault.VmConfigFault;
import com.vmware.vim.binding.vim.vm.Snapshot;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualNVDIMM;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.diagnostics.StressService;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.NamedFuture;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimActivityAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Implements ExportSession workflow which essentially creates an in-memory
 * OvfDescriptor which could be transferred over HTTP transfer protocol.
 */
@TransientActivity
public class ExportSessionActivity extends SimpleTaskActivity<Void>
                                   implements AuditableSimpleActivity<Void> {

   /**
    * Property path handed to GetSingleAttributeValueActivity in phaseBegin; the map that activity
    * returns, keyed by entityRef, supplies the VM power state that picks snapshot export over
    * direct export.
    */
   private static final String RUNTIME_POWER_STATE = "runtime.powerState";

   private static final Logger logger =
      LoggerHelper.getLogger(ExportSessionActivity.class);

   // Phases
   private static final ExportSessionActivity PHASES =
      Phases.of(ExportSessionActivity.class);

   // Events
   public static final String SESSION_RESULT = "ExportSession";
   /**
    * Request names matched by the switch in handleActivityEvent. For a delete, the acknowledgement
    * is posted only when the event carries a result name; a download progress event is always
    * answered, either with an acknowledgement or with an exception event.
    */
   public static final String DELETE_SESSION_EVENT = "DeleteExportSession";
   public static final String QUERY_SESSION_EVENT = "QueryExportSession";
   public static final String DOWNLOAD_PROGRESS_EVENT = "DownloadProgress";

   // future names registered during activity phases execution
   private static final String VAPP_SUMMARY_FUTURE = "vappRuntime";
   private static final String VM_POWERSTATE_FUTURE = "vmPowerState";
   private static final String CREATE_SNAPSHOT_FUTURE = "createSnapshot";
   private static final String CREATE_SNAPSHOT_TASK_FUTURE = "createSnapshotTask";
   private static final String EXPORT_LEASE_FUTURE = "exportLease";
   private static final String EXPORT_LEASE_STATE_FUTURE = "exportLeaseState";
   private static final String EXPORT_LEASE_ERROR_FUTURE = "exportLeaseError";
   private static final String EXPORT_LEASE_INFO_FUTURE = "exportLeaseInfo";
   private static final String CREATE_VAPP_TREE_FUTURE = "createVAppTree";
   private static final String GET_FILE_INFOS_FUTURE = "getFileInfos";
   private static final String CREATE_UPDATE_LIBRARY_ITEM_FUTURE = "createUpdateLibraryItemSession";
   /**
    * Used with the file name appended, giving one future per added or removed library file;
    * phaseAddFilesToUpdateSessionResult rebuilds the same names from the file name sets it
    * receives.
    */
   private static final String ADD_UPDATE_LIBRARY_ITEM_SESSION_FILE_FUTURE_PREFIX = "addUpdateLibraryItemSessionFile_";
   private static final String REMOVE_UPDATE_LIBRARY_ITEM_SESSION_FILE_FUTURE_PREFIX = "removeUpdateLibraryItemSessionFile_";
   private static final String CREATE_LIBRARY_ITEM_FUTURE = "createLibraryItem";
   private static final String GET_LIBRARY_FUTURE = "getLibrary";
   private static final String CREATE_TRANSFER_SESSION_FUTURE = "createTransferSession";
   private static final String GET_TRANSFER_STATE_FUTURE = "getTransferItemStates";
   private static final String GET_UPDATE_SESSION_STATE_FUTURE = "getUpdateSessionState";
   private static final String COMPLETE_LIBRARY_ITEM_UPDATE_FUTURE = "completeLibraryItemUpdate";
   private static final String DELETE_LIBRARY_ITEM_UPDATE_FUTURE = "deleteLibraryItemUpdate";
   private static final String GET_DISK_BACKING_INFO_FUTURE = "getDiskBackingInfo";
   private static final String GET_LIBRARY_ITEM_FUTURE = "getLibraryItemFuture";

   // stress service name to stall export-session in EXPORT_IN_PROGRESS state
   public static final String STRESS_STALL_ON_EXPORTING =
         "ovf.export_session.stall.on.exporting";

   // task type specified in task payload
   public static final String EXPORT_SESSION_TASK_TYPE = "com.vmware.ovfs.ExportSession.Create";

   /**
    * Task type chosen by the constructor when the create spec targets a content library; any other
    * target type uses EXPORT_SESSION_TASK_TYPE.
    */
   public static final String EXPORT_SESSION_LIB_TASK_TYPE = "com.vmware.ovfs.LibraryItem.capture";

   /**
    * Session timeout in milliseconds, set in phaseBegin from the configured minutes; 30 minutes
    * becomes 1,800,000 ms. The int cast holds values up to 35,791 minutes, the largest count whose
    * milliseconds fit in an int. isExpired compares the time since the last renew() against it.
    */
   private int sessionTimeOut;

   // interval for monitoring the export session.
   private static final int  SESSION_MONITOR_MILLIS = 5 * 1000;
   /**
    * Used by getMonitorDelayMillis once the session is EXPORT_COMPLETED or EXPORT_ERROR, so a
    * finished session is polled every 60 s instead of every 5 s while it waits for deletion or
    * expiry.
    */
   private static final int  SESSION_MONITOR_MILLIS_AFTER_DONE = 60 * 1000;
   // interval for refreshing the HTTP NFC lease.
   private static final int HTTP_NFC_LEASE_REFRESH_MILLIS = 30 * 1000;

   // interval to monitor the HTTP NFC lease, to detect if error has occurred.
   private static final int HTTP_NFC_LEASE_MONITOR_MILLIS = 5 * 1000;

   // interval for retrieving the transfer state from the endpoint service
   private static final int TRANSFER_STATE_REFRESH_MILLIS = 10 * 1000;

   // interval for retrieving the update session state from library service
   private static final int UPDATE_SESSION_STATE_REFRESH_MILLIS = 10 * 1000;

   /**
    * Runs the helper activities submitted here (power state and disk backing lookups, lease
    * completion, transfer session release, library item and update session deletion); only the
    * lookups have their futures registered.
    */
   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private OvfManager ovfManager;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   @Qualifier("vdcsStressService")
   private StressService stressService;

   /**
    * Creates the transfer session from the transfer items and reports per-item states, which drive
    * the progress checks and timeout renewal for both target types.
    */
   @Autowired
   @Qualifier("ovfTransferService")
   private TransferService transferService;

   /**
    * Builds transfer items for the download, OVA and library paths, judges queuing, progress and
    * error in transfer states, and tells whether the copy optimization is on.
    */
   @Autowired
   private TransferServiceUtil  transferUtil;

   /**
    * Library item service used both to read an existing target item and to create a new one;
    * create calls pass libraryItemToken.
    */
   @Autowired
   @Qualifier("ovfLibraryItem")
   private Item libraryItem;

   @Autowired
   @Qualifier("ovfLibrary")
   private Library library;

   @Autowired
   private LibraryItemServiceUtil libraryItemUtil;

   /**
    * Update session service for the library path: create, keepAlive while queuing, complete when
    * every file is done, and delete afterwards or on abort.
    */
   @Autowired
   private UpdateSession libraryUpdateSession;

   /**
    * Lists, adds and removes files in the library update session; list is also the call that
    * refreshUpdateSessionFiles polls.
    */
   @Autowired
   private File libraryUpdateSessionFile;

   /**
    * Not persisted. As used here, createStub returns a stub whose asynchronous calls complete a
    * NamedFuture, and getResultStub returns a stub whose matching getter yields that named call's
    * result in a later phase.
    */
   @Transient
   private final VimActivityAdapter vimActivityAdapter =
      new VimActivityAdapter(this);

   @Autowired
   VdcsConfiguration vdcsConfiguration;

   @Autowired
   VcEventHelper vcEventHelper;

   // Input
   private ExportSessionTypes.SourceInfo sourceInfo;
   private ExportSessionTypes.CreateSpec exportParams;
   private String entityId;
   private String entityName;
   private String entityDescription;

   private ManagedObjectReference entityRef; // vm or vApp
   private ManagedObjectReference snapshotRef; // snapshot if VM is powered-on
   /**
    * Set to null once lease completion has been submitted, so a null value means the lease is no
    * longer held; refreshExportLease and completeExportLease both check this.
    */
   private ManagedObjectReference exportLeaseRef; // export lease
   private HttpNfcLease.Info exportLeaseInfo;
   /**
    * Last progress value reported to the lease; refreshExportLease uses it with
    * exportLeaseTimestamp to skip refreshes that are too close in time and progress.
    */
   private int exportLeaseProgress;
   private transient long exportLeaseTimestamp;

   /**
    * Null until createExportSession runs after the lease is obtained; handleActivityEvent answers
    * NotFound while it is null, and later phases assume it is set.
    */
   private ExportSessionTypes.Info exportSession;
   /**
    * Held only between descriptor generation and transfer session creation; cleared once the
    * transfer session exists or when an error state is set.
    */
   private String ovfDescriptor;

   /**
    * Client tokens for the create calls, generated once in the constructor and kept with the
    * activity so each create request of this session carries the same token.
    */
   private String libraryItemToken;

   private String libraryItemUpdateSessionToken;
   private String libraryUpdateSessionId;

   /**
    * True only when this activity created the library item; releaseContentLibrary deletes the item
    * just in that case, so an existing item the caller named is never deleted on failure.
    */
   private boolean libraryItemCreated;
   private String libraryItemId;

   private String transferSessionToken;
   private String transferSessionId;
   /**
    * Names of the files already present in the update session, listed before files are added;
    * compared against the new file names to decide adds and removes.
    */
   private List<String> existingFileNames;
   /**
    * One entry per exported file, produced with the OVF descriptor; matched to lease device URLs
    * by device id and turned into transfer items and library file names.
    */
   private List<OvfTransferItem> exportFileItems;
   /**
    * Previous snapshot of transfer item states; processTransferStatesResult compares it with each
    * new snapshot to decide whether the session shows progress and should be renewed.
    */
   private List<TransferItemState> transferStates;
   /**
    * Previous snapshot of update session files, compared with each new list to detect progress and
    * read by checkCLCaptureProgress to compute progress and completion.
    */
   private List<FileTypes.Info> updateSessionFiles;
   private transient long transferStateTimestamp;

   private long downloadProgress; // percentage 0 <= downloadProgress <= 100
   /**
    * Guards ensureLeaseSessionCleanup so that lease completion and transfer session release are
    * requested at most once, however many success and failure paths reach it.
    */
   private boolean leaseCompleted = false;
   /**
    * Set by a delete request; the next phaseMonitorSession run ends the activity, and from then on
    * handleActivityEvent answers every request with NotFound.
    */
   private boolean deleteRequested;

   /**
    * True while a state request is registered under its GET_* future and not yet consumed; the
    * matching process*Result method clears it before reading the future.
    */
   private boolean refreshedTransferState; // prefetched result renew activity
   private boolean refreshedUpdateSession; // prefetched result renew activity

   private transient long updateSessionStateTimestamp;

   /**
    * Start empty so the audit events carry empty strings for item and library when the export
    * fails before these are known.
    */
   private String libraryItemName = "";
   private String libraryName = "";

   private String libraryId = "";

   /**
    * Maps device key to file backing; filled only on the library path with copy optimization, and
    * left null otherwise, which makes getDiskFileDeviceIdUriMap return null.
    */
   private Map<String, VirtualDevice.FileBackingInfo> diskDeviceKeyMap;

   /**
    * Set only for a VM source; a powered-on value makes getDiskFileDeviceIdUriMap use each disk's
    * parent file, since the snapshot turned the current backing into a delta.
    */
   private com.vmware.vim.binding.vim.VirtualMachine.PowerState powerState;

   /**
    * Taken from the target library in phaseGetLibraryResult; its DATASTORE type, with copy
    * optimization, allows disks to be pulled instead of pushed.
    */
   private StorageBacking   libraryStorageBacking = null;

   /**
    * Time of the last session renewal, used to detect session expiry. It is
    * kept transient and reset in afterDatabaseLoad().
    */
   private transient long timestamp = System.currentTimeMillis();

   // for asynchronous completions from other activities

   private transient IntermediateResultListener<?> resultListener;

   /**
    * The task type depends only on the target type of the create spec. The three tokens are
    * created here once, and the listener is told the session id once the export session exists, or
    * the exception if the activity finishes early.
    */
   public ExportSessionActivity(URI sessionId,
                                ExportSessionTypes.SourceInfo source,
                                ExportSessionTypes.CreateSpec params,
                                ManagedObjectReference target,
                                IntermediateResultListener<?> resultListener) {
      super(sessionId,
            sessionId,
            TargetType.CONTENT_LIBRARY_TARGET.equals(params.getTargetType())?
            EXPORT_SESSION_LIB_TASK_TYPE:EXPORT_SESSION_TASK_TYPE,
            target);
      this.sourceInfo = source;
      this.exportParams = params;
      this.libraryItemToken = ActivityUtils.newClientToken();
      this.libraryItemUpdateSessionToken = ActivityUtils.newClientToken();
      this.transferSessionToken = ActivityUtils.newClientToken();
      this.resultListener = resultListener;
   }

   public ExportSessionActivity() {
   }

   /**
    * The timestamp is transient, so a reloaded session restarts its timeout window from load time
    * instead of from an unset value.
    */
   public void afterDatabaseLoad() {
      logger.debug("Resetting session timestamp");
      timestamp = System.currentTimeMillis();
   }

   /**
    * Handles only RequestStateActivityEvent; any other event is ignored. Accepted requests renew
    * the session before dispatching on the event name.
    */
   @SuppressWarnings("unchecked")
   public void handleActivityEvent(Object eventEmitter,
                                   ActivityEvent activityEvent) {

      logger.debug("Received event {0}", activityEvent);
      if (!(activityEvent instanceof RequestStateActivityEvent)) {
         return;
      }

      RequestStateActivityEvent event = (RequestStateActivityEvent) activityEvent;

      // A session marked for deletion or not yet created behaves as missing: a caller expecting a
      // result gets a NotFound error, and nothing else happens.
      if (deleteRequested || exportSession == null) {
         logger.debug("dropping event {0}", activityEvent);
         if (event.getResultName() != null) {
            Error error = new VapiErrorBuilder(NotFound.class)
               .append(MessageKeys.object_not_found, getEntityId())
               .build();
            event.getResultListener().onActivityEvent(this,
                                                      new IntermediateExceptionActivityEvent(
                                                      this,
                                                      event.getResultName(),
                                                      new ExecutionException(error)));
         }
         return;
      }

      // Every accepted request counts as activity, so a client that keeps polling or reporting
      // progress keeps the session from expiring.
      renew();

      String sessionId = getEntityId();
      switch (event.getName()) {
      case DELETE_SESSION_EVENT:
         logger.debug("Deletion of session {0} requested", sessionId);
         if (event.getResultName() != null) {
            // acknowledge receiving of the delete request
            event
                     .getResultListener()
                     .onActivityEvent(
                              this,
                              new IntermediateResultActivityEvent<>(
                                       this,
                                       event.getResultName(),
                                       null));
         }
         // Only flags the deletion; teardown, and the choice between completing and cancelling the
         // task, happen on the next phaseMonitorSession run.
         deleteRequested = true;
         break;

      case QUERY_SESSION_EVENT:
         logger.debug("Querying of session {0} requested", sessionId);

         IntermediateResultListener<ExportSessionTypes.Info> listener = (IntermediateResultListener<ExportSessionTypes.Info>) event
                  .getResultListener();

         // A library target always fetches update session files; a download target fetches
         // transfer states only while PREPARING or READY; anything else posts the info already
         // held. The fetches answer through ResultAsyncCallbackFuture, which processes the states
         // before posting.
         if (TargetType.CONTENT_LIBRARY_TARGET.equals(exportParams
               .getTargetType())) {

            // retrieve the state of the file transfers from update session
            // and post a result event

            refreshUpdateSessionFiles(
                     true, // force-refresh
                     listener // result listener
            );
         } else if (TargetType.DOWNLOAD_TARGET.equals(exportParams
               .getTargetType())
               && (State.EXPORT_PREPARING.equals(exportSession.getState())
               || State.EXPORT_READY.equals(exportSession.getState()))) {

            // retrieve the state of the file transfers from transfer service
            // and post a result event

            refreshTransferStates(
                     true, // force-refresh
                     listener // result listener
            );
         } else {
            // we already have the session info, post a result event
            postResultEvent(listener);
         }
         break;

      case DOWNLOAD_PROGRESS_EVENT:
         logger.debug("Download progress of session {0} updated", sessionId);
         Long progress = (Long) event.getArgs()[0];
         // Progress may not go backwards or pass 100: with 40 recorded, 30 and 101 are rejected,
         // while 40 and 100 are accepted. Since the field starts at 0, any negative value is
         // rejected too.
         if (progress < downloadProgress || progress > 100) {
            Error error = new VapiErrorBuilder(InvalidArgument.class)
               .append(MessageKeys.invalid_progress_value)
               .build();
            event.getResultListener().onActivityEvent(this,
                                                      new IntermediateExceptionActivityEvent(
                                                      this,
                                                      event.getResultName(),
                                                      new ExecutionException(error)));
            return;
         }
         State sessionState = exportSession.getState();
         // Progress reports are accepted only while the download can be running or has finished,
         // that is in EXPORT_READY or EXPORT_COMPLETED.
         if (!State.EXPORT_READY.equals(sessionState) &&
             !State.EXPORT_COMPLETED.equals(sessionState)) {
            Error error = new VapiErrorBuilder(NotAllowedInCurrentState.class)
               .append(MessageKeys.invalid_state_for_progress, sessionState)
               .build();
            event.getResultListener().onActivityEvent(this,
                                                      new IntermediateExceptionActivityEvent(
                                                      this,
                                                      event.getResultName(),
                                                      new ExecutionException(error)));
            return;
         }
         // Only stored here; phaseMonitorSession copies it into the task progress and moves the
         // session to EXPORT_COMPLETED when it reaches 100.
         downloadProgress = progress;

         // acknowledge receiving of the progress notification
         event.getResultListener().onActivityEvent(this,
                                                   new IntermediateResultActivityEvent<>(
                                                   this,
                                                   event.getResultName(),
                                                   null));
         break;

      // Unknown request names answer with an Unsupported error when a result is expected, and are
      // otherwise only logged.
      default:
         logger.warn("Received unexpected request event: {0}", event);
         if (event.getResultName() != null) {
            Error error = new VapiErrorBuilder(Unsupported.class)
               .append(MessageKeys.unexpected_event)
               .build();
            event.getResultListener().onActivityEvent(this,
                                                      new IntermediateExceptionActivityEvent(
                                                      this,
                                                      event.getResultName(),
                                                      new ExecutionException(error)));
         }
      }
   }

   /**
    * Resolves the source entity and session timeout, then starts the first lookup. An Error from
    * ExportUtil ends the activity through finish before any export session exists.
    */
   public Phase phaseBegin() {

      logger.debug("Start Ovf export session with OVF_OPERATION_ID {0}, OVF_SESSION_ID {1}",
                   Activation.getOperationId(),
                   getEntityId());

      try {
         this.entityId = ExportUtil.getEntityId(sourceInfo);
         this.entityRef = ExportUtil.getEntityRef(sourceInfo);
      } catch (Error e) {
         // finish the activity with exception
         return finish(e);
      }
      logger.debug("Exporting entity {0}", entityId);

      // read the configurable 'session timeout' property
      int timeoutInMinutes = this.vdcsConfiguration
                  .getInt(ConfigKey.OVF_EXPORT_SESSION_TIMEOUT);
      logger.debug("ExportSession {0} timeout is {1} minutes.",
                   getEntityId(), timeoutInMinutes);
      // session timeout is in milliseconds
      this.sessionTimeOut = (int) TimeUnit.MINUTES.toMillis(timeoutInMinutes);

      // The handle is borrowed only to issue the request; the answer is read in the next phase
      // through the registered future.
      try (VcVimHandle handle = this.vcVimHandleFactory.borrow()) {

         // A vApp id in the source selects the vApp path; otherwise the source is treated as a VM.
         if (this.sourceInfo.getVappId() != null) {

            logger.debug("Requesting summary of vApp {0}...", entityRef);

            VirtualApp vapp = vimActivityAdapter.createStub(
               VirtualApp.class,
               entityRef,
               handle);

            vapp.getSummary(new NamedFuture(VAPP_SUMMARY_FUTURE));

            logger.debug("Requested summary of vApp {0}", entityRef);

            return PHASES.phaseGetVAppSummaryResult();

         } else {

            logger.debug("Requesting powerstate of VM {0}...", entityRef);

            GetSingleAttributeValueActivity<com.vmware.vim.binding.vim.VirtualMachine.PowerState> activity =
               new GetSingleAttributeValueActivity<>(
                  Collections.singleton(entityRef),
                  RUNTIME_POWER_STATE,
                  VirtualMachine.PowerState.class,
                  false);

            ListenableFuture<Map<ManagedObjectReference, PowerState>> future =
               executor.submit(activity);
            registerFuture(VM_POWERSTATE_FUTURE, future);

            logger.debug("Requested powerstate of VM {0}", entityRef);

            return PHASES.phaseGetVmPowerStateResult();
         }
      }
   }

   /**
    * Reads the summary stored under VAPP_SUMMARY_FUTURE and passes the vApp state on. Any failure
    * here ends the activity with an error, since no export session exists yet.
    */
   public Phase phaseGetVAppSummaryResult() {

      Error finishError = null;
      try {
         logger.debug("Getting summary of vApp {0}...", entityRef);

         VirtualApp vapp = vimActivityAdapter.getResultStub(VirtualApp.class,
                                                            VAPP_SUMMARY_FUTURE);
         VirtualApp.Summary summary = (VirtualApp.Summary) vapp.getSummary();

         logger.debug("Got summary of vApp {0}: {1}", entityRef, summary);

         VirtualApp.VAppState state = summary.getVAppState();
         return createVAppExportLease(state);
      } catch (ManagedObjectNotFound e) {
         finishError = new VapiErrorBuilder(NotFound.class)
            .append(MessageKeys.object_not_found, entityId)
            .build();
      } catch (Exception e) {
         logger.error(e,
                      "VirtualApp.getSummary() failed with unexpected error");
         finishError = OvfUnexpectedErrorFactory.asVapiError(e);
      }

      // finish the activity with exception
      return finish(finishError);
   }

   /**
    * A started vApp is refused with NotAllowedInCurrentState, since this path has no snapshot
    * step; any other state goes straight to exportVApp.
    */
   private Phase createVAppExportLease(VirtualApp.VAppState state) {
      if (VirtualApp.VAppState.started.equals(state)) {
         Error error =
            new VapiErrorBuilder(NotAllowedInCurrentState.class)
               .append(MessageKeys.invalid_power_state, state.name())
               .build();
         return finish(error);
      }

      try (VcVimHandle handle = this.vcVimHandleFactory.borrow()) {

         logger.debug("Requesting export lease for {0}...", entityRef);

         VirtualApp vapp = vimActivityAdapter.createStub(VirtualApp.class,
                                                         entityRef,
                                                         handle);

         vapp.exportVApp(new NamedFuture(EXPORT_LEASE_FUTURE));

         logger.debug("Requesteded export lease for {0}", entityRef);

         return PHASES.phaseGetExportLeaseResult();
      }
   }

   public Phase phaseGetVmPowerStateResult() {

      Error finishError = null;
      try {
         logger.debug("Getting powerstate of VM {0}...", entityRef);

         Map<ManagedObjectReference, PowerState> resultMap
            = (Map<ManagedObjectReference, PowerState>) this.getFutureResult(VM_POWERSTATE_FUTURE);

         // A missing map entry leaves powerState null, which is not poweredOn, so the VM is
         // exported directly.
         powerState = resultMap.get(entityRef);

         logger.debug("Got powerstate of VM {0}: {1}", entityRef, powerState);

         return createSnaphotOrVmExportLease(powerState);
      } catch (ManagedObjectNotFound e) {
         finishError = new VapiErrorBuilder(NotFound.class)
            .append(MessageKeys.object_not_found, entityId)
            .build();
      } catch (Exception e) {
         logger.error(e, "VirtualMachine.getRuntime() failed with unexpected error");
         finishError = OvfUnexpectedErrorFactory.asVapiError(e);
      }

      // finish the activity with exception
      return finish(finishError);
   }

   /**
    * A powered-on VM is snapshotted first and the snapshot is exported; any other state exports
    * the VM itself. The same BlockingFuture is registered under whichever name the chosen call
    * needs.
    */
   private Phase createSnaphotOrVmExportLease(VirtualMachine.PowerState powerState) {
      try (VcVimHandle handle = this.vcVimHandleFactory.borrow()) {
         VirtualMachine vm  = handle.getInventory().getVm(entityRef);
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();

         if (VirtualMachine.PowerState.poweredOn.equals(powerState)) {
            // create snapshot and export the snapshot
            logger.debug("Virtual machine {0} is powered on, creating snapshot", entityRef);

            String name = "OVF-export-snapshot";

            logger.debug("Requesting snapshot of VM {0}...", entityRef);

            // createSnapshot yields a task reference, not the snapshot; phaseGetSnapshotTask must
            // wait on that task before the snapshot reference is known.
            vm.createSnapshot(
               name /*snapshot name */,
               "" /* snapshot description*/,
               false /* !saveMemory */, // memory changes are not saved
               true  /* quiesce VM if tools are installed */,
               future);
            registerFuture(CREATE_SNAPSHOT_FUTURE, future);

            logger.debug("Requested snapshot of VM {0}", entityRef);


            return PHASES.phaseGetSnapshotTask();
         } else {
            // export the VM
            logger.debug("Requesting export of VM {0}...", entityRef);

            vm.exportVm(future);
            registerFuture(EXPORT_LEASE_FUTURE, future);

            logger.debug("Requested export of VM {0}", entityRef);

            return PHASES.phaseGetExportLeaseResult();
         }
      }

   }

   /**
    * Reads the task reference and starts waiting on the task. A failed request is mapped to a vAPI
    * error by the fault type of its cause and ends the activity.
    */
   public Phase phaseGetSnapshotTask() {
      try {
         logger.debug("Getting snapshot task for VM {0}...", entityRef);

         ManagedObjectReference taskRef = (ManagedObjectReference)getFutureResult(CREATE_SNAPSHOT_FUTURE);

         logger.debug("Got snapshot task for VM {0}: {1}", entityRef, taskRef);

         return monitorSnapshotTask(taskRef);

      } catch (ExecutionException e) {

         Throwable cause = e.getCause();

         logger.error(cause, "Failed to create snapshot for OVF export");

         Error error;
         // Mapping: missing object → NotFound, task in progress → ResourceBusy, invalid state or
         // VM config or snapshot fault → NotAllowedInCurrentState, file fault →
         // ResourceInaccessible, anything else → an unexpected-error wrapper.
         if (cause instanceof ManagedObjectNotFound) {
            error = new VapiErrorBuilder(NotFound.class)
               .append(MessageKeys.object_not_found, entityId)
               .build();
         } else if (cause instanceof TaskInProgress) {
            error = new VapiErrorBuilder(ResourceBusy.class)
               .append(MessageKeys.cannot_create_snapshot)
               .build();
         } else if (cause instanceof InvalidState || cause instanceof VmConfigFault || cause instanceof SnapshotFault ) {
            error = new VapiErrorBuilder(NotAllowedInCurrentState.class)
               .append(MessageKeys.cannot_create_snapshot)
               .build();
         } else if (cause instanceof FileFault) {
            error = new VapiErrorBuilder(ResourceInaccessible.class)
               .append(MessageKeys.cannot_create_snapshot)
               .build();
         } else if (cause instanceof InvalidName) {
            error =  OvfUnexpectedErrorFactory.asVapiError(cause);
         } else {
            error =  OvfUnexpectedErrorFactory.asVapiError(cause);
         }

         // finish the activity with exception
         return finish(error);
      }
   }

   /**
    * monitorTask yields a future for the task's outcome; its result, read in
    * phaseGetSnapshotTaskResult, is the snapshot reference.
    */
   private Phase monitorSnapshotTask(ManagedObjectReference taskRef) {
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {

         logger.debug("Requesting wait for snapshot task {0}...", taskRef);

         Future<?> taskFuture = vcHandle.monitorTask(taskRef);
         registerFuture(CREATE_SNAPSHOT_TASK_FUTURE, taskFuture);

         logger.debug("Requested wait for snapshot task {0}", taskRef);

         return PHASES.phaseGetSnapshotTaskResult();
      }
   }

   /**
    * Any failure of the snapshot task ends the activity with ResourceInaccessible, whatever the
    * cause; the cause is only logged.
    */
   public Phase phaseGetSnapshotTaskResult() {
      try {
         logger.debug("Getting result of snapshot task...");

         snapshotRef = (ManagedObjectReference) getFutureResult(CREATE_SNAPSHOT_TASK_FUTURE);

         logger.debug("Got result of snapshot task: {0}", snapshotRef);

         return createSnapshotExportLease();
      } catch (ExecutionException ex) {

         logger.debug(ex.getCause(),
                      "create snapshot task failed");

         Error error = new VapiErrorBuilder(ResourceInaccessible.class)
            .append(MessageKeys.cannot_create_snapshot)
            .build();

         // finish the activity with exception
         return finish(error);
      }
 }

   /**
    * Exports the snapshot rather than the running VM, registering under EXPORT_LEASE_FUTURE like
    * the other two lease paths.
    */
   public Phase createSnapshotExportLease() {
      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {

         logger.debug("Requesting export of snapshot {0}...", snapshotRef);

         Snapshot snapshot = vimActivityAdapter.createStub(Snapshot.class, snapshotRef, handle);

         snapshot.exportSnapshot(new NamedFuture(EXPORT_LEASE_FUTURE));

         logger.debug("Requested export of snapshot {0}", snapshotRef);

         return PHASES.phaseGetExportLeaseResult();
      }
   }

   /**
    * The branch order matches how the lease was requested: snapshotRef is set only on the
    * powered-on path, so it is checked before the vApp and VM cases. Errors here still finish the
    * activity, because the export session is created only after the lease is obtained.
    */
   public Phase phaseGetExportLeaseResult() {
      Error finishError = null;
      try {
         if (snapshotRef != null) {
            logger.debug("Getting export lease for snapshot {0}...", snapshotRef);

            Snapshot snapshot = vimActivityAdapter.getResultStub(Snapshot.class,
                                                                 EXPORT_LEASE_FUTURE);
            exportLeaseRef = snapshot.exportSnapshot();

            logger.debug("Got export lease for snapshot {0}: {1}", snapshotRef, exportLeaseRef);
         } else if (this.sourceInfo.getVappId() != null) {
            logger.debug("Getting export lease for vApp {0}...", entityRef);

            VirtualApp vapp = vimActivityAdapter.getResultStub(
               VirtualApp.class,
               EXPORT_LEASE_FUTURE);
            exportLeaseRef = vapp.exportVApp();

            logger.debug("Got export lease for vApp {0}: {1}", entityRef, exportLeaseRef);
         } else {
            logger.debug("Getting export lease for VM {0}...", entityRef);

            VirtualMachine vm = vimActivityAdapter.getResultStub(VirtualMachine.class,
                                                                 EXPORT_LEASE_FUTURE);
            exportLeaseRef = vm.exportVm();

            logger.debug("Got export lease for VM {0}: {1}", entityRef, exportLeaseRef);

         }

         return createExportSessionAndQueryExportLeaseState();
      } catch (ManagedObjectNotFound e) {
         // On the snapshot path the error names the snapshot, which is the object the lease was
         // requested on.
         String id = (snapshotRef != null) ? snapshotRef.toString() : entityId;
         logger.error(e, "Failed to create export lease, entity {0} not found", id);
         finishError = new VapiErrorBuilder(NotFound.class)
            .append(MessageKeys.object_not_found, id)
            .build();
      } catch (TaskInProgress e) {
         logger.error(e, "Failed to create export lease, task in progress");
         finishError = new VapiErrorBuilder(ResourceBusy.class)
            .append(MessageKeys.cannot_create_export_lease)
            .build();
      } catch (InvalidState e) {
         logger.error(e, "Failed to create export lease, invalid state");
         finishError = new VapiErrorBuilder(NotAllowedInCurrentState.class)
            .append(MessageKeys.cannot_create_export_lease)
            .build();
      } catch (FileFault e) {
         logger.error(e, "Failed to create export lease, file fault");
         finishError = new VapiErrorBuilder(ResourceInaccessible.class)
            .append(MessageKeys.cannot_create_export_lease)
            .build();
      } catch (Exception e) {
         logger.error(e, "Failed to create export lease, unexpected error");
         finishError = OvfUnexpectedErrorFactory.asVapiError(e);
      }

      return finish(finishError);
   }

   /**
    * From here on the session exists, so later failures set EXPORT_ERROR and keep monitoring
    * instead of finishing the activity; callers can then query the error before deleting the
    * session.
    */
   private Phase createExportSessionAndQueryExportLeaseState() {
      // create export session
      createExportSession();

      // initiate retrieval of the lease state
      queryExportLeaseState();

      return PHASES.phaseGetExportLeaseStateResult();
   }

   /**
    * Lease lookup failures no longer finish the activity: they set EXPORT_ERROR and hand over to
    * phaseMonitorSession.
    */
   public Phase phaseGetExportLeaseStateResult() {

      try {
         logger.debug("Getting state of lease {0}...", exportLeaseRef);

         HttpNfcLease httpNfcLease = vimActivityAdapter.getResultStub(
            HttpNfcLease.class,
            EXPORT_LEASE_STATE_FUTURE);
         HttpNfcLease.State state = httpNfcLease.getState();

         logger.debug("Got state of lease {0}: {1}", exportLeaseRef, state);

         // monitor lease based on lease state
         return monitorExportLease(state);
      } catch (ManagedObjectNotFound e) {
         // set export session to EXPORT_ERROR state

         setErrorStateExportLeaseNotFound();

         return PHASES.phaseMonitorSession();
      } catch (Exception e) {
         logger.error(e, "Failed to get state for export lease, unexpected error");

         setErrorStateInternalServerError(e);

         return PHASES.phaseMonitorSession();
      }
   }

   /**
    * initializing polls again every 5 s; done before any transfer is an error; error fetches the
    * lease error; ready and any other state go on to fetch the lease info.
    */
   private Phase monitorExportLease(HttpNfcLease.State state) {
      switch (state) {
      case initializing:
         // initiate retrieval of the lease state
         queryExportLeaseState();
         return PHASES.phaseGetExportLeaseStateResult().delayInMs(
                  HTTP_NFC_LEASE_MONITOR_MILLIS);
      case done:
         // lease completed prematurely, set status to EXPORT_ERROR
         logger.error("Export lease prematurely complete");

         Error error = new VapiErrorBuilder(ServiceUnavailable.class)
            .append(MessageKeys.export_lease_completed)
            .build();
         setErrorState(error);

         return PHASES.phaseMonitorSession();
      case error:
         // initiate retrieval of the lease error
         queryExportLeaseError();
         return PHASES.phaseGetExportLeaseErrorResult();
      // Falls through to the default branch on purpose, so ready and unlisted states share the
      // lease info request.
      case ready:
         // Ready, go retrieve lease info
      default:
         queryExportLeaseInfo();

         return PHASES.phaseGetExportLeaseInfoResult();
      }
   }

   /**
    * The lease's own error is only logged; the session records a generic ServiceUnavailable
    * export_lease_failed error.
    */
   public Phase phaseGetExportLeaseErrorResult() {
      try {
         logger.debug("Getting error in lease {0}...", exportLeaseRef);

         HttpNfcLease httpNfcLease = vimActivityAdapter.getResultStub(HttpNfcLease.class,
                                                                      EXPORT_LEASE_ERROR_FUTURE);

         Exception e = httpNfcLease.getError();

         logger.error(e, "Got error in lease {0}", exportLeaseRef);

         Error error = new VapiErrorBuilder(ServiceUnavailable.class)
            .append(MessageKeys.export_lease_failed)
            .build();
         setErrorState(error);
      } catch( ManagedObjectNotFound e ) {
         // set export session to EXPORT_ERROR state

         setErrorStateExportLeaseNotFound();
      } catch (Exception e) {
         logger.error(e, "Failed to get error for export lease, unexpected error");

         setErrorStateInternalServerError(e);
      }

      return PHASES.phaseMonitorSession();
   }

   /**
    * The lease info carries the device URLs used for the descriptor and transfers. With copy
    * optimization on a library target, disk backing info is collected first so that disks can
    * later be pulled from their datastore files.
    */
   public Phase phaseGetExportLeaseInfoResult() {
      try {
         logger.debug("Getting lease info for {0}...", exportLeaseRef);

         HttpNfcLease httpNfcLease = vimActivityAdapter.getResultStub(HttpNfcLease.class,
                                                                      EXPORT_LEASE_INFO_FUTURE);
         exportLeaseInfo = httpNfcLease.getInfo();

         logger.debug("Got lease info for {0}: {1}", exportLeaseRef, exportLeaseInfo);

         // export layer can now take us the remaining steps
         if (TargetType.CONTENT_LIBRARY_TARGET.equals(exportParams.getTargetType()) &&
             transferUtil.useCopyOptimization()) {

            return phaseGetSourceDiskBackingInfo();
         } else {
            return createVAppTree();
         }
      } catch (ManagedObjectNotFound e) {
         // set export session to EXPORT_ERROR state

         setErrorStateExportLeaseNotFound();
      } catch (Exception e) {
         logger.error(e, "Failed to get info for export lease, unexpected error");

         setErrorStateInternalServerError(e);
      }

      return PHASES.phaseMonitorSession();
   }

   /**
    * Takes the entity from the lease info and looks up its disk backings, keyed by device key, for
    * use when building pull source URIs.
    */
   public Phase phaseGetSourceDiskBackingInfo() {

      ManagedObjectReference entityRef = exportLeaseInfo.getEntity();

      GetDiskBackingInfoActivity activity
         = new GetDiskBackingInfoActivity(entityRef);

      Future<Map<String, FileBackingInfo>> future = executor.submit(activity);
      registerFuture(GET_DISK_BACKING_INFO_FUTURE, future);

      logger.debug("Requested getting disk backing info for entity {0}",entityRef.getValue());

      return PHASES.phaseGetSourceDiskBackingInfoResult(entityRef);
   }

   /**
    * A vAPI Error cause is recorded as is; any other cause becomes an unexpected server error.
    * Either way the session goes to EXPORT_ERROR and monitoring continues.
    */
   public Phase phaseGetSourceDiskBackingInfoResult(ManagedObjectReference entityRef) {
      try {
         logger.debug("Getting disk backing info for entity {0}", entityRef.getValue());

         diskDeviceKeyMap
            = (Map<String, FileBackingInfo>) getFutureResult(GET_DISK_BACKING_INFO_FUTURE);

         logger.debug("Got disk backing info: \n{0} for entity {1}", diskDeviceKeyMap, entityRef);

         return createVAppTree();
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();

         logger.error("Failed to get disk backing info for entity {0}", entityRef);
         if (cause instanceof Error) {
            setErrorState((Error)cause);
         } else {
            setErrorStateInternalServerError(cause);
         }

         return PHASES.phaseMonitorSession();
      }
   }

   private Phase createVAppTree() {
      logger.debug("Requesting creation of vAppTree...");

      Future<?> future =
         ovfManager.createVAppTreeForExport(sourceInfo, exportParams.getTargetType());
      registerFuture(CREATE_VAPP_TREE_FUTURE, future);

      logger.debug("Requested creation of vAppTree");

      return PHASES.phaseGetVAppTreeResult();
   }

   /**
    * Keeps a vAPI Error cause with its own type; any other failure is wrapped as an unexpected
    * internal server error.
    */
   private void setExecutionErrorState(ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof Error) {
         setErrorState((Error) cause);
      } else {
         setErrorStateInternalServerError(e);
      }
   }

   /**
    * Sets the export session into error state for a failed execution and
    * keeps monitoring the export session.
    *
    * @param e The exception
    * @return The next phase to monitor export session
    */
   private Phase finishExportExecutionException(ExecutionException e) {
      setExecutionErrorState(e);
      // keep the activity going in EXPORT_ERROR status
      return PHASES.phaseMonitorSession();
   }

   /**
    * A non-blank name from the spec replaces the tree's name before encoding, so the caller's name
    * is encoded too. A description is applied whenever it is non-null, so even a blank one
    * replaces the tree's description.
    */
   public Phase phaseGetVAppTreeResult() {
      try {
         logger.debug("Getting vAppTree...");

         VAppTree vappTree = (VAppTree) getFutureResult(CREATE_VAPP_TREE_FUTURE);

         logger.debug("Got vAppTree: {0}", vappTree);

         String name = this.exportParams.getName();
         if (!StringUtils.isBlank(name)) {
            // override the vAppTree.name
            if (vappTree.isVApp()) {
               vappTree.getVAppSpec().getVApp().setName(name);
            } else {
               vappTree.getVirtualMachineSpec().getVm().setName(name);
            }
            logger.debug("Overriden vAppTree.name = {0}", name);
         }

         // encode special chars in vAppTree name
         handleSpecialCharsInVAppTreeName(vappTree);

         String description = this.exportParams.getDescription();
         if (description != null) {
            // override the vAppTree.description
            logger.debug("vAppTree.description = {0}", description);

            if (vappTree.isVApp()) {
               vappTree.getVAppSpec().getVApp().setDescription(description);
            } else {
               vappTree.getVirtualMachineSpec().getVm().setDescription(description);
            }
         }

         return generateOvfDescriptor(vappTree);
      } catch (ExecutionException e) {
         logger.debug(e.getCause(),
                      "Creation of vApp tree failed");
         return finishExportExecutionException(e);
      }
   }

   /**
    * Always rewrites the name of the vApp or VM model in place with ExportUtil.encodeSpecialChars,
    * whether or not it was overridden.
    */
   private void handleSpecialCharsInVAppTreeName(VAppTree vappTree) {
      String name = null;
      if (vappTree.isVApp()) {
         VAppModel vappModel = vappTree.getVAppSpec().getVApp();
         name = ExportUtil.encodeSpecialChars(vappModel.getName());
         vappModel.setName(name);
      } else {
         VirtualMachineModel vmModel = vappTree.getVirtualMachineSpec().getVm();
         name = ExportUtil.encodeSpecialChars(vmModel.getName());
         vmModel.setName(name);
      }
      logger.debug("Encoded vAppTree.name = {0}", name);
   }

   /**
    * Builds the descriptor and transfer items from the tree and lease device URLs. Warnings are
    * added to the session and processing continues; errors set EXPORT_ERROR. The target type then
    * picks the library path or a download transfer session.
    */
   private Phase generateOvfDescriptor(VAppTree vappTree) {
      logger.debug("Generating OVF descriptor for {0}...", vappTree);
      DeviceUrl[] deviceUrls = exportLeaseInfo.getDeviceUrl();
      // A lease with no device URLs has nothing to transfer, so it is completed now; descriptor
      // generation still goes ahead.
      if (deviceUrls == null || deviceUrls.length == 0) {
         // no device urls in the lease, complete the export lease
         completeExportLease(/*error*/ null);
      }
      // Null export flags are passed on as an empty list.
      List<String> exportFlags = exportParams.getExportFlags();
      if (exportFlags == null) {
         exportFlags = Collections.emptyList();
      }

      CreateOvfDescriptorResult createOvfDescriptorResult = ovfManager.createOvfDescriptor(
               vappTree,
               deviceUrls,
               exportFlags);
      if (createOvfDescriptorResult.hasWarnings()) {
         logger.debug("createOvfDescriptorResult.warnings = {0}",
                      createOvfDescriptorResult.getWarnings());
         OvfWarning ovfError =
            OvfParseErrorFactory.asOvfParseWarning(createOvfDescriptorResult.getWarnings());
         // add processing warnings to the warning list
         exportSession.getWarnings().add(ovfError);
      }

      if (createOvfDescriptorResult.hasErrors()) {
         logger.error("createOvfDescriptorResult.errors = {0}",
                      createOvfDescriptorResult.getErrors());

         setErrorState( createOvfDescriptorResult.getErrors() );

         return PHASES.phaseMonitorSession();
      }

      this.exportFileItems = createOvfDescriptorResult.getTransferItems();
      this.ovfDescriptor = (String) createOvfDescriptorResult.getResult();

      logger.debug("exportFileItems = {0}", exportFileItems);
      logger.debug("ovfDescriptor = {0}", ovfDescriptor);

      // set attributes that we need for creating the target

      this.entityName = vappTree.getName();
      // Name and description come from the tree after overrides and encoding, and later name the
      // library item and the OVA.
      this.entityDescription = vappTree.getDescription();

      // Only logs mismatches; it never changes state or stops the export.
      verifyExportFileItems();

      if (TargetType.CONTENT_LIBRARY_TARGET.equals(exportParams.getTargetType())) {
         return exportToLibrary();
      }

      // Export to download target (possibly OVA)
      List<TransferItem> transferItems;
      // An OVA target packs the descriptor and files under the entity name; otherwise each file,
      // including the descriptor, becomes its own transfer item.
      if (TargetContentType.OVA_TARGET.equals(exportParams.getTargetContentType())) {
         transferItems = transferUtil.createTransferItemsForOvaExport(exportFileItems,
                                                                      ovfDescriptor,
                                                                      entityName);
      } else {
         transferItems = transferUtil
                  .createTransferItemsForExportToDownloadTarget(
                           exportFileItems,
                           null,
                           ovfDescriptor,
                           false,
                           entityName);
      }

      return createTransferSession(transferItems);
   }

   /**
    * Every lease device URL should match some export file item by device id; a URL with no match
    * is only warned about. The scan is nested, so its cost is device URLs times file items.
    */
   private void verifyExportFileItems() {
      // nothing to verify without device urls in the lease info
      if (exportLeaseInfo.getDeviceUrl() == null) {
         return;
      }

      for (DeviceUrl deviceUrl : exportLeaseInfo.getDeviceUrl()) {
         boolean found = false;
         for (OvfTransferItem exportFileItem : exportFileItems) {
            if (deviceUrl.getKey().equals(exportFileItem.getDeviceId())) {
               found = true;
               break;
            }
         }
         if (!found) {
            logger.warn("No matching export file item for deviceUrl {0}", deviceUrl.getKey());
         }
      }
   }

   /**
    * Shared by the download and library paths; the session id is read in
    * phaseGetTransferSessionResult.
    */
   private Phase createTransferSession(List<TransferItem> transferItems) {
      logger.debug("Request creating transfer session with items {0}...", transferItems);

      AsyncCallbackFuture<String> asyncCallback = new AsyncCallbackFuture<>();
      transferService.createSession(transferSessionToken,
                                    transferItems,
                                    asyncCallback);
      registerFuture(CREATE_TRANSFER_SESSION_FUTURE, asyncCallback);

      logger.debug("Requested creating transfer session with items {0}", transferItems);

      return PHASES.phaseGetTransferSessionResult();
   }

   /**
    * Once the session id is known, a forced state refresh is registered so the first monitor run
    * has fresh states to consume. A failure sets EXPORT_ERROR and keeps monitoring.
    */
   public Phase phaseGetTransferSessionResult() {
      try {
         logger.debug("Getting transfer session...");

         this.transferSessionId = (String) getFutureResult(CREATE_TRANSFER_SESSION_FUTURE);

         logger.debug("Got transfer session: {0}", transferSessionId);

         // retrieve, process and post the transfer states
         refreshTransferStates(true /*forceRefresh*/);

         // we no longer need the ovf descriptor to keep around
         this.ovfDescriptor = null;

         // keep the activity going
         return PHASES.phaseMonitorSession();
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();

         logger.error(cause, "Creation of transfer session failed");

         return finishExportExecutionException(e);
      }
   }

   /**
    * The order matters: prefetched states are consumed first, since they may renew the session or
    * set an error; then expiry, deletion and cancellation are checked; only then does the current
    * state advance.
    */
   public Phase phaseMonitorSession() {
      if (TargetType.CONTENT_LIBRARY_TARGET.equals(exportParams.getTargetType())) {
         try {
            // process results from last prefetched get/list request
            processUpdateSessionFilesResult(/*preRetrievedResult=*/null);
         } catch (Exception e) {
            logger.error(e, "Update of library item update session state failed with unexpected error");
            setErrorStateInternalServerError(e);
         }
      } else {
         try {
            // process results from last prefetched get/list request
            processTransferStatesResult(/*preRetrievedResult=*/null);
         } catch (Exception e) {
            logger.error(e, "Update of session file info failed with unexpected error");
            setErrorStateInternalServerError(e);
         }
      }
      State state = exportSession.getState();
      // An expired session that is neither COMPLETED nor in ERROR fails its task with Timedout
      // before the activity finishes; a done session simply finishes.
      if (isExpired()) {
         logger.debug("OVF export session {0} has expired", getEntityId());

         if (!isDone()) {
            failTask(new Timedout());
         }
         return finish();
      }
      // Deleting a READY or COMPLETED session counts as success, so the task completes with
      // entityRef; deleting in any other state cancels the task unless it already ended.
      if (deleteRequested) {
         logger.debug("Deletion of OVF export session {0} requested, terminating session..", getEntityId());

         if (!State.EXPORT_COMPLETED.equals(state) &&
             !State.EXPORT_READY.equals(state)) {
            if ( !isDone() ) {
               cancelTask(); // cancel task
            }
         } else {
            completeTask(entityRef); // successfully completed task and release lease session and handles
         }
         return finish(); // do activity cleanup
      }
      if (isCanceled()) {
         logger.debug("Cancelation of OVF export session {0} requested, terminating session..", getEntityId());

         if ( !isDone() ) {
            cancelTask(); // cancel task
         }
         return finish(); // do activity cleanup
      }
      switch (state.getEnumValue()) {
      // PREPARING lasts one monitor run after setup. A library target moves to IN_PROGRESS and
      // forces an update-file refresh; a download target moves to READY and forces a
      // transfer-state refresh. Both report progress 0 to the lease, and the next run comes
      // without delay.
      case EXPORT_PREPARING:
         // move from export preparing to export in progress for a library
         // target, or to export ready for a download target
         if (TargetType.CONTENT_LIBRARY_TARGET.equals(exportParams.getTargetType())) {
            logger.debug("Refresh update session files and move to {0}", State.EXPORT_IN_PROGRESS.name());
            setState(State.EXPORT_IN_PROGRESS);
            // requested update session to be refreshed
            refreshExportLease(0);
            setProgress(0);
            refreshUpdateSessionFiles(true /*forceRefresh*/, null /*result listener*/);
         } else {
            logger.debug("Refresh transfer states and move to {0}", State.EXPORT_READY.name());
            setState(State.EXPORT_READY);
            // requested transfer states to be refreshed
            refreshExportLease(0);
            refreshTransferStates(true /*forceRefresh*/);
         }
         return PHASES.phaseMonitorSession();
      case EXPORT_READY:
         // In READY the progress comes from client reports; at 100 the session completes and
         // releases the lease and transfer session, otherwise the lease is refreshed and states
         // are polled at most every 10 s.
         setProgress((int) downloadProgress);
         if (downloadProgress == 100) {
            setState(State.EXPORT_COMPLETED);
            // Make sure our lease and transfer session handles and resources are released.
            // It is fine to do it here multiple times, idempotent.
            ensureLeaseSessionCleanup();
          } else {
             // request transfer states to be refreshed
             refreshExportLease((int) downloadProgress);
             refreshTransferStates(false /*forceRefresh*/);
          }
          break;
      // The stress flag holds the session in IN_PROGRESS; otherwise progress comes from the
      // library update session files.
      case EXPORT_IN_PROGRESS:
         // If using stress testing, we will hold in EXPORT_IN_PROGRESS state.
         boolean stallExport = (Boolean) stressService.get(STRESS_STALL_ON_EXPORTING);
         if (stallExport) {
            logger.trace("Stalling export");
            break;
         } else {
            return checkCLCaptureProgress();
         }
      default:
         break;
      }
      // States that did not return earlier wait 5 s, or 60 s once COMPLETED or ERROR, before the
      // next run.
      return PHASES.phaseMonitorSession().delayInMs(getMonitorDelayMillis());
   }

   /**
    * Derives progress and completion from the last update session files. A failure sets
    * EXPORT_ERROR. When every file is done the update session is completed; otherwise a throttled
    * refresh is requested and monitoring resumes after 5 s.
    */
   private Phase checkCLCaptureProgress() {
      int targetProgress;
      boolean allDone;
      try {
         TransferProgressSummary updateSessionProgress = UpdateSessionUtil
            .getUpdateSessionProgress(this.updateSessionFiles);

         allDone = updateSessionProgress.isAllDone();
         targetProgress = updateSessionProgress.getProgress();
      } catch (Error ex) {
         logger.error(ex, "Failed to get target transfer progress");
         setErrorState(ex);
         return PHASES.phaseMonitorSession().delayInMs(SESSION_MONITOR_MILLIS);
      }

      logger.debug("targetProgress = {0}", targetProgress);

      // requested update session to be refreshed
      refreshExportLease(targetProgress);
      setProgress(targetProgress);

      if (allDone) {
         logger.debug("Update session {0} finished",
            libraryUpdateSessionId);

         // finished all transfers
         return PHASES.phaseCompleteLibraryItemUpdate();
      } else {
         logger.debug("Waiting for library item update session {0} to finish",
            libraryUpdateSessionId);
         // request update states to be refreshed, and processed in monitor

         refreshUpdateSessionFiles(false /*forceRefresh*/, null /*result listener*/);
         return PHASES.phaseMonitorSession().delayInMs(
                 SESSION_MONITOR_MILLIS);
      }
   }

   /**
    * Mirrors task progress into the session info so queries report the same value; before the
    * session exists only the task progress changes.
    */
   @Override
   public void setProgress(int progress) {
      super.setProgress(progress);
      // also update OVF export session
      if (exportSession != null) {
         exportSession.setProgress(Long.valueOf(progress));
      }
   }

   /**
    * Called with null from phaseMonitorSession, which consumes the registered future only if a
    * refresh is pending, or with a list from ResultAsyncCallbackFuture. The first snapshot, a
    * queuing state or detected progress renews the export session; queuing also keeps the update
    * session alive.
    */
   private void processUpdateSessionFilesResult(List<FileTypes.Info> preRetrievedResult) {
      // refresh session state from library update session

      if (!refreshedUpdateSession && preRetrievedResult == null) {
         // session state has not been refreshed
         return;
      }

      // Cleared before reading so that a failed read is not consumed again on the next run.
      refreshedUpdateSession = false;

      try {
         List<FileTypes.Info> newUpdateSessionFiles;
         if (preRetrievedResult == null) {
            logger.debug("Getting update session files ...");
            newUpdateSessionFiles = (List<FileTypes.Info>) getFutureResult(GET_UPDATE_SESSION_STATE_FUTURE);
            logger.debug("Got update session files: {0}", newUpdateSessionFiles);
         } else {
            // use pre-retrieved results
            logger.debug("Use pre-retrieved update session files: {0}", preRetrievedResult);
            newUpdateSessionFiles = preRetrievedResult;
         }

         boolean isQueuing = UpdateSessionUtil.isQueuing(newUpdateSessionFiles);

         // A null previous snapshot means this is the first result, which always counts as
         // activity.
         if (updateSessionFiles == null ||
             isQueuing || // renew because session is in queuing for data transfer
             UpdateSessionUtil.hasProgress(updateSessionFiles, newUpdateSessionFiles)) {

            // if the upload session is in queuing state or if there is progress, we will renew the
            // session and renew the update session's keep alive timeout.
            if (isQueuing) {
               logger.debug("update sesssion {0} is waiting for data transfer, renewing export session {1} as well as the update session...",
                            libraryUpdateSessionId, getEntityId());

               // keep the update session alive
               AsyncCallbackFuture<Void> asyncCallback = new AsyncCallbackFuture<>();
               libraryUpdateSession.keepAlive(libraryUpdateSessionId, null /*clientProgress*/, asyncCallback);
            } else {
               logger.debug("update sesssion {0} is progressing, renewing export session {1}...",
                            libraryUpdateSessionId, getEntityId());
            }
            // renew the export session timeout
            renew();
         }

         // Stored even when nothing changed, so the next comparison is against the latest
         // snapshot.
         updateSessionFiles = newUpdateSessionFiles;

      } catch (ExecutionException e) {
         Throwable cause = e.getCause();

         logger.error(cause, "Retrieval of update session failed");

         setExecutionErrorState(e);
         return;
       }

      logger.debug("Update session files = {0}", updateSessionFiles);

   }

   /**
    * Same renewal rules as for update session files, applied to transfer item states. A transfer
    * error moves the session to EXPORT_ERROR; for a download target in PREPARING or READY, the
    * file info is rebuilt from the states.
    */
   private void processTransferStatesResult(List<TransferItemState> preRetrievedResult) {
      // refresh session state from the transfer states

      if (!refreshedTransferState && preRetrievedResult == null) {
         // session state has not been refreshed
         return;
      }

      refreshedTransferState = false;

      try {
         List<TransferItemState> newTransferStates;
         if (preRetrievedResult == null) {
            logger.debug("Getting transfer states...");
            newTransferStates = (List<TransferItemState>) getFutureResult(GET_TRANSFER_STATE_FUTURE);
            logger.debug("Got transfer states: {0}", newTransferStates);
         } else {
            // use pre-retrieved results
            logger.debug("Use pre-retrieved transfer states: {0}", preRetrievedResult);
            newTransferStates = preRetrievedResult;
         }

         boolean isQueuing = transferUtil.isQueuing(newTransferStates);

         if (transferStates == null ||
             isQueuing ||
             transferUtil.hasProgress(transferStates, newTransferStates)) {

            if (isQueuing) {
               logger.debug("Transfer is in queuing for execution for transfer session {0}, " +
                            "renewing export session {1}...",
                            transferSessionId, getEntityId());
            } else {
               logger.debug("Transfer state activity detected for session {0}, " +
                            "renewing export session {1}...",
                            transferSessionId, getEntityId());
            }
            // renew the export session timeout
            renew();
         }

         transferStates = newTransferStates;

      } catch (ExecutionException e) {
         Throwable cause = e.getCause();

         logger.error(cause, "Retrieval of transfer state failed");

         setExecutionErrorState(e);
         return;
      }

      logger.debug("transferStates = {0}", transferStates);

      if (transferUtil.isTransferError(transferStates)) {
         Error error = new VapiErrorBuilder(ServiceUnavailable.class)
            .append(MessageKeys.transfer_in_error_state)
            .build();
         this.setErrorState(error);
         return;
      } else if (!TargetType.DOWNLOAD_TARGET.equals(exportParams.getTargetType())) {
         return;
      }

      if (State.EXPORT_PREPARING.equals(exportSession.getState()) ||
          State.EXPORT_READY.equals(exportSession.getState())) {
         // extract file info while in export preparing or ready state and set
         // transfer state in export session
         List<OvfFileInfo> ovfFileInfo
            = transferUtil
            .getOvfFileInfoForExport(transferStates);

         exportSession.setFiles(ovfFileInfo);
      }
   }

   /**
    * A library item id in the spec means updating that item, and libraryItemCreated stays false so
    * a failure never deletes it; without an id a new item is created first.
    */
   private Phase exportToLibrary() {
      this.libraryItemId = exportParams.getContentLibraryItem();
      if (this.libraryItemId != null) {
         this.libraryItemCreated = false;

         // read the existing library item and update it
         return getExistingLibraryItem();
      } else {
         // Create the item first. If that succeeds we will update the item.
         return createLibraryItem();
      }
   }

   private Phase getExistingLibraryItem() {
      logger.trace("Getting existing library item...");

      AsyncCallbackFuture<ItemModel> asyncCallback
         = new AsyncCallbackFuture<ItemModel>();
      libraryItem.get(libraryItemId, asyncCallback);

      registerFuture(GET_LIBRARY_ITEM_FUTURE, asyncCallback);
      return PHASES.phaseGetExistingLibraryItemResult();
   }

   /**
    * Keeps the item name for the audit events, then reads the target library.
    */
   public Phase phaseGetExistingLibraryItemResult() {
      try {
         ItemModel itemModel
            = (ItemModel) getFutureResult(GET_LIBRARY_ITEM_FUTURE);

         libraryItemName = itemModel.getName();

         logger.debug("Got library item: {0}", itemModel.getId());
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();

         logger.error(cause, "Get library item failed");

         return finishExportExecutionException(e);
      }

      return phaseGetLibrary();
   }

   /**
    * The update session is bound to libraryItemId, which is either the existing item or the one
    * just created.
    */
   private Phase createLibraryUpdateSession() {
      UpdateSessionModel updateSessionModel = new UpdateSessionModel();
      updateSessionModel.setLibraryItemId(libraryItemId);
      logger.debug("Updating CL item {0}", libraryItemId);

      logger.debug("Requesting creation of library update session {0}...", updateSessionModel);

      AsyncCallbackFuture<String> asyncCallback = new AsyncCallbackFuture<>();
      libraryUpdateSession.create(this.libraryItemUpdateSessionToken,
                                  updateSessionModel,
                                  asyncCallback);
      registerFuture(CREATE_UPDATE_LIBRARY_ITEM_FUTURE, asyncCallback);

      logger.debug("Requested creation of library update session {0}", updateSessionModel);

      return PHASES.phaseCreateLibraryUpdateSessionResult();
   }

   public Phase phaseCreateLibraryUpdateSessionResult() {
      try {
         logger.debug("Getting created library update session...");

         this.libraryUpdateSessionId = (String) getFutureResult(CREATE_UPDATE_LIBRARY_ITEM_FUTURE);

         logger.debug("Got created library update session: {0}", libraryUpdateSessionId);
      } catch (ExecutionException e) {
         logger.error(e.getCause(), "Error creating library update session");

         return finishExportExecutionException(e);
      }

      return getExistingFiles();
   }

   /**
    * Lists the files already in the update session so addFilesToUpdateSession can decide what to
    * remove.
    */
   private Phase getExistingFiles() {
      AsyncCallbackFuture<List<FileTypes.Info>> fileInfosCallback
         = new AsyncCallbackFuture<>();

      logger.debug("Requesting existing file-info for update session {0}...", libraryUpdateSessionId);

      libraryUpdateSessionFile.list(libraryUpdateSessionId, fileInfosCallback);
      registerFuture(GET_FILE_INFOS_FUTURE, fileInfosCallback);

      logger.debug("Requested file-info for CL item {0}", libraryItemId);
      return PHASES.phaseGetFileInfosResult();
   }

   public Phase phaseGetFileInfosResult() {
      Collection<FileTypes.Info> fileInfos;
      try {
         logger.debug("Getting fileinfos for {0}...", libraryItemId);

         fileInfos
            = (Collection<FileTypes.Info>) getFutureResult(GET_FILE_INFOS_FUTURE);

         logger.debug("Got fileinfos for {0}: {1}", libraryUpdateSessionId, fileInfos);
      } catch (ExecutionException e) {
         return finishExecutionException(e,
                                         "Error getting current files in {0}",
                                         libraryUpdateSessionId);
      }

      // Holds one name per existing file; duplicate names are kept as listed.
      existingFileNames = new ArrayList<>( fileInfos.size() );
      for (FileTypes.Info fileinfo : fileInfos) {
         existingFileNames.add( fileinfo.getName() );
      }
      return addFilesToUpdateSession();
   }

   /**
    * Files present before but not produced now are removed; every produced file is added. Example:
    * new {a.ovf, d.vmdk}, existing {a.ovf, old.vmdk} gives removes {old.vmdk} and adds {a.ovf,
    * d.vmdk}, so a.ovf is added again.
    */
   private Phase addFilesToUpdateSession() {
      logger.debug("Adding files to library update session {0}...",libraryUpdateSessionId);

      Map<String, String> newFileNameDeviceIdMap
         = new HashMap<String, String>(exportFileItems.size());
      for (OvfTransferItem transferItem : exportFileItems) {
         String name = libraryItemUtil.getContentLibraryFileNameForExport(transferItem);
         // If two items map to the same library file name, the later item's device id wins.
         newFileNameDeviceIdMap.put(name, transferItem.getDeviceId());
      }

      Set<String> toAdd = new HashSet<>(newFileNameDeviceIdMap.keySet());
      toAdd.removeAll(existingFileNames);

      Set<String> toRemove = new HashSet<>(existingFileNames);
      toRemove.removeAll(newFileNameDeviceIdMap.keySet());

      Set<String> union = new HashSet<>(newFileNameDeviceIdMap.keySet());
      union.addAll(existingFileNames);

      Map<String, URI> srcFileDeviceIdUriMap = getDiskFileDeviceIdUriMap();

      for (String fileName : union) {
         boolean shouldRemove = toRemove.contains(fileName);
         if (shouldRemove) {
            AsyncCallbackFuture<Void> asyncCallback
               = new AsyncCallbackFuture<>();
            libraryUpdateSessionFile.remove(
            libraryUpdateSessionId, fileName, asyncCallback);
            registerFuture(REMOVE_UPDATE_LIBRARY_ITEM_SESSION_FILE_FUTURE_PREFIX + fileName,
                           asyncCallback);
         } else {
            FileTypes.AddSpec fileAddSpec = new FileTypes.AddSpec();
            fileAddSpec.setName(fileName);

            assert this.libraryStorageBacking != null;

            boolean useNfcCopy = transferUtil.useCopyOptimization();
            boolean isBackedByDatastore =
               StorageBacking.Type.DATASTORE == this.libraryStorageBacking.getType();
            // A disk is pulled from its datastore file only when copy optimization is on, the name
            // ends in .vmdk and the library is datastore-backed; its source URI is found through
            // the file's device id. Every other file is pushed by the transfer session.
            if (useNfcCopy && fileName.endsWith(".vmdk") && isBackedByDatastore) {
               fileAddSpec.setSourceType(FileTypes.SourceType.PULL);
               TransferEndpoint sourceEndpoint = new TransferEndpoint();
               assert srcFileDeviceIdUriMap != null;
               URI diskFileUri = srcFileDeviceIdUriMap.get(newFileNameDeviceIdMap.get(fileName));
               assert diskFileUri != null;
               sourceEndpoint.setUri(diskFileUri);
               fileAddSpec.setSourceEndpoint(sourceEndpoint);
            } else {
               fileAddSpec.setSourceType(FileTypes.SourceType.PUSH);
            }

            AsyncCallbackFuture<FileTypes.Info> asyncCallback
               = new AsyncCallbackFuture<>();
            libraryUpdateSessionFile.add(libraryUpdateSessionId, fileAddSpec, asyncCallback);
            registerFuture(ADD_UPDATE_LIBRARY_ITEM_SESSION_FILE_FUTURE_PREFIX + fileName,
                           asyncCallback);
         }
      }

      logger.debug("Requested file add/remove for update session {0}", libraryUpdateSessionId);

      // Passes the name sets on so the reading phase can rebuild each future name and tell adds
      // from removes.
      return PHASES.phaseAddFilesToUpdateSessionResult(union, toRemove);
   }

   /**
    * Returns null without disk backing info or without device URLs. For each disk device URL it
    * appends the URL-encoded relative path to the datastore URL; URLEncoder turns "dir/disk
    * 1.vmdk" into "dir%2Fdisk+1.vmdk".
    */
   private Map<String, URI> getDiskFileDeviceIdUriMap() {
      assert this.exportLeaseInfo != null;
      if (this.diskDeviceKeyMap == null) {
         return null;
      }

      if (this.exportLeaseInfo.getDeviceUrl() == null) {
         return null;
      }

      Map<String, URI> srcFileDeviceIdUriMap = new HashMap<>();

      for (DeviceUrl deviceUrl : this.exportLeaseInfo.getDeviceUrl()) {
         if (deviceUrl.getDisk()) {
            FileBackingInfo backingInfo = this.diskDeviceKeyMap.get(deviceUrl.getKey());
            String datastoreUrl = DatastoreUtil.getDatastoreUrl(this.vcVimHandleFactory,
                                                                  backingInfo.getDatastore());
            String diskFilePath = backingInfo.getFileName();
            if (VirtualMachine.PowerState.poweredOn.equals(this.powerState)) {
               // when the source is powered on, the underlying disk is
               // exported as delta disk on a running VM. We need to use
               // the parent disk file path in order to get the whole disk
               diskFilePath = getParentFilePath(backingInfo);
            }
            String relativeFilePath = DatastoreUtil.getRelativeFilePath(diskFilePath);
            String diskFileUriStr = datastoreUrl;
            try {

               diskFileUriStr += URLEncoder.encode(relativeFilePath,
                                                   "UTF-8");
            } catch (UnsupportedEncodingException e) {
               logger.error(e, "Error encoding disk file uri {0}.",diskFileUriStr);
               // UTF-8 is a charset every Java platform must support, so this branch is not
               // expected to run.
               throw new RuntimeException("Cannot encode file path: " + relativeFilePath);
            }

            URI diskFileUri = URI.create(diskFileUriStr);

            srcFileDeviceIdUriMap.put(deviceUrl.getKey(), diskFileUri);
         }
      }
      return srcFileDeviceIdUriMap;
   }

   /**
    * Returns the parent file name for each disk or NVDIMM backing type listed, and null for any
    * other backing type.
    */
   private String getParentFilePath(final FileBackingInfo backingInfo) {
      if (backingInfo instanceof VirtualDisk.FlatVer1BackingInfo) {
         return ((VirtualDisk.FlatVer1BackingInfo) backingInfo).getParent().getFileName();
      } else if (backingInfo instanceof VirtualDisk.FlatVer2BackingInfo) {
         return ((VirtualDisk.FlatVer2BackingInfo) backingInfo).getParent().getFileName();
      } else if (backingInfo instanceof VirtualDisk.RawDiskMappingVer1BackingInfo) {
         return ((VirtualDisk.RawDiskMappingVer1BackingInfo) backingInfo).getParent().getFileName();
      } else if (backingInfo instanceof VirtualDisk.SeSparseBackingInfo) {
         return ((VirtualDisk.SeSparseBackingInfo) backingInfo).getParent().getFileName();
      } else if (backingInfo instanceof VirtualDisk.SparseVer1BackingInfo) {
         return ((VirtualDisk.SparseVer1BackingInfo) backingInfo).getParent().getFileName();
      } else if (backingInfo instanceof VirtualDisk.SparseVer2BackingInfo) {
         return ((VirtualDisk.SparseVer2BackingInfo) backingInfo).getParent().getFileName();
      } else if (backingInfo instanceof VirtualNVDIMM.BackingInfo) {
         return ((VirtualNVDIMM.BackingInfo) backingInfo).getParent().getFileName();
      } else if (backingInfo instanceof VirtualDisk.LocalPMemBackingInfo) {
         return ((VirtualDisk.LocalPMemBackingInfo) backingInfo).getParent().getFileName();
      }
      return null;
   }

   /**
    * Futures are read in the same order as the names; the first failed one sets EXPORT_ERROR and
    * stops, leaving later ones unread. Upload endpoints are collected only for PUSH files, keyed
    * by file name, since PULL files have nothing to upload.
    */
   public Phase phaseAddFilesToUpdateSessionResult(Set<String> files, Set<String> toRemove) {
      Map<String, com.vmware.transfer.TransferEndpoint> targetMap
         = new HashMap<String, com.vmware.transfer.TransferEndpoint>();
      for (String fileName : files) {
         boolean shouldRemove = toRemove.contains(fileName);
         if (shouldRemove) {
            try {
               logger.debug("Getting remove library update session file...");

               getFutureResult(REMOVE_UPDATE_LIBRARY_ITEM_SESSION_FILE_FUTURE_PREFIX + fileName);

               logger.debug("Getting remove library update session file...: {0}",
                            libraryUpdateSessionId);
            } catch (ExecutionException e) {
               logger.error(e.getCause(), "Error removing file {0} from update session {1}",
                            fileName, libraryUpdateSessionId);
               return finishExportExecutionException(e);
            }
         } else {
            try {
               logger.debug("Getting add library update session file...");

               FileTypes.Info fileInfo = (FileTypes.Info) getFutureResult(ADD_UPDATE_LIBRARY_ITEM_SESSION_FILE_FUTURE_PREFIX
                        + fileName);

               logger.debug("Getting remove library update session file...: {0}", libraryUpdateSessionId);

               if (fileInfo.getSourceType() == FileTypes.SourceType.PUSH) {
                  com.vmware.transfer.TransferEndpoint endpoint
                     = new com.vmware.transfer.TransferEndpoint();
                  endpoint.setUri( fileInfo.getUploadEndpoint().getUri());
                  targetMap.put(fileInfo.getName(), endpoint);
               }
            } catch (ExecutionException e) {
               logger.error(e.getCause(), "Error adding file {0} to update session {1}",
                            fileName, libraryUpdateSessionId);
               return finishExportExecutionException(e);
            }
         }
      }

      assert this.libraryStorageBacking != null;
      boolean useNfcCopy = this.transferUtil.useCopyOptimization();
      boolean isBackedByDatastore =
         StorageBacking.Type.DATASTORE == this.libraryStorageBacking.getType();
      // The last argument asks for the pull-based items only when copy optimization is on and the
      // library is datastore-backed, matching the choice made per file when they were added.
      List<TransferItem> transferItems = transferUtil.createTransferItemsForExport(this.exportFileItems,
                                                                                   targetMap,
                                                                                   this.ovfDescriptor,
                                                                                   useNfcCopy && isBackedByDatastore);

      return createTransferSession(transferItems);
   }

   /**
    * Names the new item after the exported entity, in the library given by the spec, and records
    * the name for the audit events.
    */
   private Phase createLibraryItem() {
      ItemModel itemModel  = new ItemModel();
      itemModel.setName(this.entityName);
      itemModel.setDescription(this.entityDescription);
      itemModel.setType("ovf");
      itemModel.setLibraryId(exportParams.getContentLibrary());

      libraryItemName = itemModel.getName();

      logger.trace("Requesting creation of library item {0}...", itemModel.getName());

      AsyncCallbackFuture<String> asyncCallback = new AsyncCallbackFuture<>();
      libraryItem.create(libraryItemToken, itemModel, asyncCallback);
      registerFuture(CREATE_LIBRARY_ITEM_FUTURE, asyncCallback);

      logger.debug("Requested creation of library item {0}", itemModel.getName());

      return PHASES.phaseCreateLibraryItemResult();
   }

   /**
    * From here on a failure leads, through failTask, to releaseContentLibrary, which deletes the
    * item because libraryItemCreated is now true.
    */
   public Phase phaseCreateLibraryItemResult() {
      try {
         logger.debug("Getting created library item...");

         this.libraryItemId = (String) getFutureResult(CREATE_LIBRARY_ITEM_FUTURE);
         // Note: We have created the item and if upload fails for whatever reason we will
         // delete the item in releaseContentLibrary().
         this.libraryItemCreated = true;

         logger.debug("Got created library item: {0}", libraryItemId);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();

         logger.error(cause, "Creation of library item failed");

         return finishExportExecutionException(e);
       }

      return PHASES.phaseGetLibrary();
   }

   public Phase phaseGetLibrary() {

      AsyncCallbackFuture<LibraryModel> asyncCallback = new AsyncCallbackFuture<>();
      library.get(exportParams.getContentLibrary(), asyncCallback);
      registerFuture(GET_LIBRARY_FUTURE, asyncCallback);

      return PHASES.phaseGetLibraryResult();
   }

   /**
    * Records the library's name and id for audit events and its storage backing for the pull/push
    * choice; the code expects exactly one backing and uses the first.
    */
   public Phase phaseGetLibraryResult() {
      try {
         logger.debug("Getting library...");

         LibraryModel libraryModel = (LibraryModel) getFutureResult(GET_LIBRARY_FUTURE);

         libraryName = libraryModel.getName();
         libraryId = libraryModel.getId();
         List<StorageBacking> storageBackings
            = libraryModel.getStorageBackings();
         assert storageBackings.size() == 1;
         libraryStorageBacking = storageBackings.iterator().next();

         logger.debug("Got library: {0}", libraryModel);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();

         logger.error(cause, "Get library failed");

         return finishExportExecutionException(e);
       }

      return createLibraryUpdateSession();

   }

   /**
    * Errors, warnings, information and files start as empty lists so later code can add to them
    * without null checks. The creator's listener gets the session id only here, once the lease is
    * obtained.
    */
   private void createExportSession() {
      ExportSessionTypes.Info session = new ExportSessionTypes.Info();
      session.setErrors(new ArrayList<OvfError>());
      session.setWarnings(new ArrayList<OvfWarning>());
      session.setInformation(new ArrayList<>());
      session.setFiles(new ArrayList<OvfFileInfo>());
      session.setState(State.EXPORT_PREPARING);
      logger.debug("Initialized OVF export session: {0}", session);

      exportSession = session;

      if (resultListener != null) {
         resultListener.onActivityEvent(
                  this,
                  new IntermediateResultActivityEvent<>(
                           this,
                           SESSION_RESULT,
                           getEntityId()));
      }
   }

   /**
    * Builds both the session error and the task fault from the same OVF issues, so the session and
    * the task report the same failure.
    */
   private void setErrorState( Collection<OvfIssue> ovfIssues ) {
      OvfError ovfError = OvfParseErrorFactory.asOvfParseError( ovfIssues );

      OvfExportFailed ovfExportFault
         = OvfFaultUtil.createExportFaultFromOvfIssues( ovfIssues );

      setErrorState( ovfExportFault, ovfError );
   }

   private void setErrorState( Error e ) {
      logger.error(e, "OVF export session {0} failed with server error.", getEntityId());

      OvfError ovfServerError = OvfServerErrorFactory.asOvfServerError( e );

      OvfExportFailed ovfExportFault = OvfFaultUtil.createExportFaultFromApiError(e);

      setErrorState( ovfExportFault, ovfServerError );
   }

   /**
    * Moving to EXPORT_ERROR also fails the task, which through abortWithException releases the
    * lease, transfer session and library resources.
    */
   private void setErrorState( OvfExportFailed ovfExportFault, OvfError ovfError ) {
      logger.error("Setting state EXPORT_ERROR for OVF export session {0}", getEntityId());

      // record the error
      setState(State.EXPORT_ERROR);
      exportSession.getErrors().add(ovfError);

      failTask(ovfExportFault);

      // we no longer need the ovf descriptor to keep around
      this.ovfDescriptor = null;
   }

   /**
    * Wraps any throwable as an unexpected vAPI error before recording it.
    */
   private void setErrorStateInternalServerError(Throwable t) {

      Error error = OvfUnexpectedErrorFactory.asVapiError(t);
      setErrorState(error);
   }

   /**
    * A vanished lease is reported as ServiceUnavailable with export_lease_not_found.
    */
   private void setErrorStateExportLeaseNotFound() {

      logger.error("Export lease {0} not found", exportLeaseRef);

      Error error = new VapiErrorBuilder(ServiceUnavailable.class)
         .append(MessageKeys.export_lease_not_found)
         .build();

      setErrorState(error);
   }

   /**
    * Used for failures before or instead of a session: fails the task with an OvfExportFailed
    * wrapping the cause, which runs the cleanup, then gives the creator's listener the exception
    * under SESSION_RESULT.
    */
   @Override
   public Phase finish(Throwable e) {
      OvfExportFailed ovfExportError = new OvfExportFailed();
      ovfExportError.setFaultCause( ExceptionConverter.convertToVimException(e) );
      failTask( ovfExportError );

      IntermediateResultListener<?> listener = resultListener;
      if (listener != null) {
         listener.onActivityEvent( this,
                                   new IntermediateExceptionActivityEvent(
                                   this, SESSION_RESULT,
                                   new ExecutionException(e)));
      }

      return super.finish(e);
   }

   /**
    * Completing the task always releases the lease and transfer session; the flag in
    * ensureLeaseSessionCleanup makes repeated calls harmless.
    */
   @Override
   public void completeTask( Object result ) {
      super.completeTask(result);
      ensureLeaseSessionCleanup();
   }

   /**
    * Releases the lease and transfer session, then cancels a pending update session and deletes a
    * library item this activity created.
    */
   private void abortWithException( Exception ex ) {
      ensureLeaseSessionCleanup();

      // we also need to release any possibly hanging CL update session
      // and delete any CL item we may have created
      releaseContentLibrary();
   }

   /**
    * Every task failure runs the full abort cleanup after the base class records the fault.
    */
   @Override
   public void failTask(MethodFault error) {
      logger.error(error, "OVF export session {0} terminated abnormally.", getEntityId());
      super.failTask( error );
      abortWithException( error );
   }

   /**
    * Cancellation runs the same cleanup as a failure, using a RequestCanceled fault.
    */
   @Override
   public ListenableFuture<Void> cancelTask() {
      ListenableFuture<Void> future = super.cancelTask();
      abortWithException( new RequestCanceled() );
      return future;
   }

   public boolean isCancelable() {
      return true;
   }

   /**
    * Starts an asynchronous read of the lease state; phaseGetExportLeaseStateResult reads it under
    * EXPORT_LEASE_STATE_FUTURE.
    */
   private void queryExportLeaseState() {
      String sessionId = getEntityId();
      logger.debug("Requesting export lease {0} state for OVF export session {1}...",
                   exportLeaseRef, sessionId);

      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         HttpNfcLease httpNfcLease = vimActivityAdapter.createStub(HttpNfcLease.class,
                                                                      exportLeaseRef,
                                                                      vcHandle);
         httpNfcLease.getState(new NamedFuture(EXPORT_LEASE_STATE_FUTURE));
      }

      logger.debug("Requested export lease {0} state for OVF export session {1}",
                   exportLeaseRef, sessionId);
   }

   /**
    * Starts an asynchronous read of the lease error, read in phaseGetExportLeaseErrorResult.
    */
   private void queryExportLeaseError() {
      String sessionId = getEntityId();
      logger.debug("Requesting export lease {0} error for OVF export session {1}...",
                   exportLeaseRef, sessionId);

      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         HttpNfcLease httpNfcLease = vimActivityAdapter.createStub(HttpNfcLease.class,
                                                                      exportLeaseRef,
                                                                      vcHandle);
         httpNfcLease.getError(new NamedFuture(EXPORT_LEASE_ERROR_FUTURE));
      }

      logger.debug("Requested export lease {0} error for OVF export session {1}",
                   exportLeaseRef, sessionId);
   }

   /**
    * Starts an asynchronous read of the lease info, read in phaseGetExportLeaseInfoResult.
    */
   private void queryExportLeaseInfo() {
      String sessionId = getEntityId();
      logger.debug("Requesting export lease {0} info for OVF export session {1}...",
                   exportLeaseRef, sessionId);

      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         HttpNfcLease httpNfcLease = vimActivityAdapter.createStub(HttpNfcLease.class,
                                                                      exportLeaseRef,
                                                                      vcHandle);
         httpNfcLease.getInfo(new NamedFuture(EXPORT_LEASE_INFO_FUTURE));
      }

      logger.debug("Requested export lease {0} info for OVF export session {1}",
                   exportLeaseRef, sessionId);
   }

   /**
    * Submits the completion to a helper activity, passing the snapshot reference, and clears
    * exportLeaseRef so later calls and refreshes do nothing.
    */
   private void completeExportLease(Exception exception) {
      if (exportLeaseRef != null) {
         logger.debug("Requesting completion of export lease {0} (exception: {1}, snapshotRef: {2})...",
                      exportLeaseRef, exception, snapshotRef);

         CompleteHttpNfcLeaseActivity activity =
            new CompleteHttpNfcLeaseActivity(exportLeaseRef, exception, snapshotRef);
         executor.submit(activity);

         logger.debug("Requested completion of export lease {0} (exception: {1}, snapshotRef: {2})",
                      exportLeaseRef, exception, snapshotRef);

         exportLeaseRef = null;
      }
   }

   /**
    * Reports progress to the lease at most about every 30 s unless it rose by 10 or more points.
    * With 20 last sent at time t, 25 at t+10 s is skipped, 30 at t+10 s is sent, and 25 at t+31 s
    * is sent. Values below the last one sent are ignored.
    */
   private void refreshExportLease(int progress) {
      if (exportLeaseRef == null) {
         logger.debug("Ovf export session: {0}. We are finished and already completed the lease, no need for refresh.",getEntityId());
         return;
      }

      if (progress < exportLeaseProgress) {
         logger.warn("Recorded export lease progress {0} greater than current progress {1}",
                     exportLeaseProgress, progress);
         return;
      }

      long now = System.currentTimeMillis();

      // Check to see if we can skip this refresh.
      if ( now - exportLeaseTimestamp < HTTP_NFC_LEASE_REFRESH_MILLIS &&
         progress - exportLeaseProgress < 10 )
      {
         return;
      }

      logger.debug("Requesting refresh of export lease {0} with progress {1}...",
                   exportLeaseRef, progress);

      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         HttpNfcLease httpNfcLease = handle.getManagedObject(HttpNfcLease.class,
                                                         exportLeaseRef);
         BlockingFuture<Void> future = new BlockingFuture<>();
         httpNfcLease.progress(progress, future);
      }

      logger.debug("Requested refresh of export lease {0} with progress {1}",
                   exportLeaseRef, progress);

      exportLeaseProgress = progress;
      exportLeaseTimestamp = now;
   }

   /**
    * Sends the listener a session info converted by _convertTo under the listener's own result
    * name.
    */
   public void postResultEvent(
            IntermediateResultListener<?> resultListener) {

      assert resultListener != null;

      ExportSessionTypes.Info copy = (ExportSessionTypes.Info)exportSession._convertTo(ExportSessionTypes.Info.class);
      String resultName = resultListener.getResultName();

      resultListener
         .onActivityEvent(
            this,
            new IntermediateResultActivityEvent<>(this, resultName, copy)
         );

      logger.debug("Posted event for result listener {0}", resultName);
   }

   private void refreshTransferStates(boolean force) {
      refreshTransferStates(force, null);
   }

   /**
    * Without a listener the request is throttled to every 10 s unless forced, and registered for
    * phaseMonitorSession to consume. With a listener it is not registered and leaves the throttle
    * and flag alone; the callback processes and posts the result. Once the session is released the
    * listener just gets the current info.
    */
   private void refreshTransferStates(boolean force, IntermediateResultListener<?> resultListener) {
      if (transferSessionId == null) {
         logger.debug("Transfer session has been released, nothing to do");

         if (resultListener != null) {
            // just post a result event and we are done
            postResultEvent(resultListener);
         }
         return;
      }
      long now = System.currentTimeMillis();

      if (now - transferStateTimestamp < TRANSFER_STATE_REFRESH_MILLIS && !force) {
         return;
      }

      logger.debug("Requesting refresh of transfer state for session {0}...", transferSessionId);

      AsyncCallbackFuture<List<TransferItemState>> asyncCallback
         = new ResultAsyncCallbackFuture<>(resultListener);
      transferService.getItemStates(transferSessionId, asyncCallback);

      if (resultListener == null) {
         registerFuture(GET_TRANSFER_STATE_FUTURE, asyncCallback);

         refreshedTransferState = true;
         transferStateTimestamp = now;
      }

      logger.debug("Requested refresh of transfer state for session {0}", transferSessionId);
   }

   /**
    * Same pattern as refreshTransferStates, polling the update session's file list; once the
    * update session is gone the listener just gets the current info.
    */
   private void refreshUpdateSessionFiles(boolean force, IntermediateResultListener<?> resultListener) {
      if (libraryUpdateSessionId == null) {
         logger.debug("update session has been released, nothing to do");

         if (resultListener != null) {
            // just post a result event and we are done

            postResultEvent(resultListener);
         }
         return;
      }

      long now = System.currentTimeMillis();

      if (now - updateSessionStateTimestamp < UPDATE_SESSION_STATE_REFRESH_MILLIS && !force) {
         return;
      }

      logger.debug("Requesting refresh of update session state for {0}...", libraryItemId);

      AsyncCallbackFuture<List<FileTypes.Info>> asyncCallback
         = new ResultAsyncCallbackFuture<>(resultListener);
      libraryUpdateSessionFile.list(libraryUpdateSessionId, asyncCallback);

      if (resultListener == null) {
         registerFuture(GET_UPDATE_SESSION_STATE_FUTURE, asyncCallback);

         refreshedUpdateSession = true;
         updateSessionStateTimestamp = now;
      }

      logger.debug("Requested refresh of update session state for {0}", libraryItemId);
   }

   /**
    * Asks the library to complete the update session once every file transfer is done; the result
    * is checked in the next phase.
    */
   public Phase phaseCompleteLibraryItemUpdate() {
      logger.debug("Requesting complete of library update session {0}...", libraryUpdateSessionId);

      AsyncCallbackFuture<Void> asyncCallback = new AsyncCallbackFuture<>();
      libraryUpdateSession.complete(libraryUpdateSessionId, asyncCallback);
      registerFuture(COMPLETE_LIBRARY_ITEM_UPDATE_FUTURE, asyncCallback);

      logger.debug("Requested complete of library update session {0}", libraryUpdateSessionId);

      return PHASES.phaseCompleteLibraryItemUpdateResult();
   }

   /**
    * After a completed update the lease and transfer session are released before the task
    * completes with the item's reference. The item id is then recorded and the state set to
    * COMPLETED before the update session is deleted.
    */
   public Phase phaseCompleteLibraryItemUpdateResult() {
      try {
         logger.debug("Check result of completing library update session {0}...", libraryUpdateSessionId);

         getFutureResult(COMPLETE_LIBRARY_ITEM_UPDATE_FUTURE);

         logger.debug("Complete of library update session {0} went fine", libraryUpdateSessionId);

      } catch (ExecutionException e) {

         logger.error("Error completing library update session {0}", libraryUpdateSessionId);

         return finishExportExecutionException(e);
      }

      // make sure our lease and transfer session handles are released. Do this before
      // we complete the task. It is fine to do it here multiple times - idempotent.
      ensureLeaseSessionCleanup();

      ManagedObjectReference taskResult
         = IdUtils.toMoRef(ContentLibraryItem.class, libraryItemId, null);
      completeTask(taskResult);
      exportSession.setLibraryItemId(libraryItemId);
      setState(State.EXPORT_COMPLETED);

      return phaseDeleteLibraryItemUpdateSession();
   }

   private Phase phaseDeleteLibraryItemUpdateSession() {
      logger.debug("Requesting delete of library update session {0}...", libraryUpdateSessionId);

      AsyncCallbackFuture<Void> asyncCallback = new AsyncCallbackFuture<>();
      libraryUpdateSession.delete(libraryUpdateSessionId, asyncCallback);
      registerFuture(DELETE_LIBRARY_ITEM_UPDATE_FUTURE, asyncCallback);

      logger.debug("Requested delete of library update session {0}", libraryUpdateSessionId);

      return PHASES.phaseDeleteLibraryItemUpdateSessionResult();
   }

   /**
    * A failed delete is ignored; libraryUpdateSessionId then stays set, so a later failTask or
    * cancelTask would submit another delete.
    */
   public Phase phaseDeleteLibraryItemUpdateSessionResult() {
      try {
         logger.debug("Check result of deleting library update session {0}...", libraryUpdateSessionId);

         getFutureResult(DELETE_LIBRARY_ITEM_UPDATE_FUTURE);

         logger.debug("Deleting library update session {0} went fine", libraryUpdateSessionId);

         libraryUpdateSessionId = null;
      } catch (ExecutionException e) {

         logger.warn("Error deleting library update session {0}. Ignoring.", libraryUpdateSessionId);
      }

      return PHASES.phaseMonitorSession();
   }

   /**
    * Posted only for library targets. The entity id is the part of the source id before the first
    * colon, so "vm-1:x" gives "vm-1"; the VM reference is passed only for a VM source.
    */
   @Override
   public void postSuccessAuditEvent(Void result) {
      // only post audit event for content library target
      ManagedObjectReference vmMoRef =
         (this.sourceInfo.getVmId() != null) ? this.entityRef : null;
      String entityId = (sourceInfo.getVappId() != null) ?
         sourceInfo.getVappId().split(":")[0] : sourceInfo.getVmId().split(":")[0];
      if(TargetType.CONTENT_LIBRARY_TARGET.equals(exportParams.getTargetType())) {
         vcEventHelper.postCaptureEvent(OvfEventType.EXPORT_SUCCESS_EVENT,
            entityId,
            vmMoRef,
            this.entityName,
            this.libraryName, this.libraryId,
            this.libraryItemName, this.libraryItemId,
            EventSeverity.info);
      }
   }

   /**
    * Same fields as the success event with error severity; the empty defaults stand for library
    * values not known when the failure happened.
    */
   public void postFailureAuditEvent(ExecutionException exception) {
      // only post audit event for content library target
      ManagedObjectReference vmMoRef =
         (this.sourceInfo.getVmId() != null) ? this.entityRef : null;
      String entityId = (sourceInfo.getVappId() != null) ?
         sourceInfo.getVappId().split(":")[0] : sourceInfo.getVmId().split(":")[0];
      if(TargetType.CONTENT_LIBRARY_TARGET.equals(exportParams.getTargetType())) {
         vcEventHelper.postCaptureEvent(OvfEventType.EXPORT_FAILURE_EVENT,
            entityId,
            vmMoRef,
            entityName,
            libraryName,
            libraryId,
            libraryItemName,
            libraryItemId,
            EventSeverity.error);
      }
   }

   /**
    * Releases the session through a helper activity and clears the id, so refreshTransferStates
    * stops polling and a second call does nothing.
    */
   private void releaseTransferSession() {
      if (transferSessionId != null) {
         logger.debug("Requesting release of transfer session {0}...", transferSessionId);

         ReleaseTransferSessionActivity activity =
            new ReleaseTransferSessionActivity(transferSessionId);
         executor.submit(activity);

         logger.debug("Requested release of transfer session {0}", transferSessionId);

         transferSessionId = null;
      }
   }

   /**
    * A pending update session is cancelled by deleting it; a library item is deleted only if this
    * activity created it. Both ids are cleared after submission.
    */
   private void releaseContentLibrary() {
      if (libraryUpdateSessionId != null) {
         logger.debug("Requesting cancelling update session {0}...", libraryUpdateSessionId);

         DeleteLibraryItemUpdateSessionActivity activity =
            new DeleteLibraryItemUpdateSessionActivity(libraryUpdateSessionId);
         executor.submit(activity);

         logger.debug("Requested cancelling update session {0}", libraryUpdateSessionId);
         libraryUpdateSessionId = null;
      }

      if (libraryItemCreated) {
         // we created the item but something went wrong, delete it
         logger.debug("Deleting library item {0}", libraryItemId);

         DeleteLibraryItemActivity activity =
            new DeleteLibraryItemActivity(libraryItemId);
         executor.submit(activity);

         libraryItemId = null;
      }
   }

   /**
    * Revalidate the session to extend its timeout
    */
   private void renew() {
      timestamp = System.currentTimeMillis();
   }

   /**
    * Expired only when strictly more than sessionTimeOut ms have passed since the last renew();
    * with 30 minutes, at 1,800,001 ms.
    */
   private boolean isExpired() {
      long now = System.currentTimeMillis();

      if (now - timestamp > sessionTimeOut) {
         return true;
      }

      return false;
   }

   /**
    * Logs only real transitions but always writes the new state.
    */
   private void setState(State newState) {
      State oldState = exportSession.getState();
      if (oldState != newState) {
         logger.debug("Changing state from {0} to {1}", oldState, newState);
      }
      exportSession.setState(newState);
   }

   /**
    * Looks up the library's name synchronously for the task's target name; any failure is logged
    * and leaves an empty target name. Download targets set nothing.
    */
   public void initTargetName() {
      URI libraryId = null;
      if (TargetType.CONTENT_LIBRARY_TARGET.equals(exportParams.getTargetType())) {
         try {
            libraryId = URI.create(exportParams.getContentLibrary());
            LibraryModel model = library.get(libraryId.toString());
            setTargetName(model.getName());
         } catch (Exception e) {
            logger.warn("Error setting target name for library {0}", libraryId);
            setTargetName(StringUtils.EMPTY);
         }
      }
   }

   /**
    * Callback for state refreshes that can also serve a query: with a listener, the result is
    * processed into the session and the updated info is posted, so the caller sees states no older
    * than the request.
    */
   private class ResultAsyncCallbackFuture<T> extends AsyncCallbackFuture<T> {

      private final IntermediateResultListener<?> resultListener;

      public ResultAsyncCallbackFuture(IntermediateResultListener<?> resultListener) {
         this.resultListener = resultListener;
      }

      @Override
      public void onResult(T result) {
         // The base future is completed first, so a registered future sees the result even when a
         // listener is also present.
         super.onResult(result);
         if (this.resultListener != null) {
            // process the result and post a result event
            if (TargetType.CONTENT_LIBRARY_TARGET
               .equals(exportParams.getTargetType())) {

               processUpdateSessionFilesResult((List<FileTypes.Info>)result);
            } else {
               processTransferStatesResult((List<TransferItemState>)result);
            }

            postResultEvent(this.resultListener);
         }
      }

      @Override
      public void onError(RuntimeException error) {
         // The listener still gets the current session info rather than the error. The error is
         // escalated to EXPORT_ERROR only when both a transfer session and an update session are
         // held and it is not NotFound; otherwise it is only logged.
         super.onError(error);
         if (this.resultListener != null) {
            // post result event for intermediate exception
            postResultEvent(this.resultListener);
         }
         if (transferSessionId != null && libraryUpdateSessionId != null) {
            if (error instanceof NotFound) {
               logger.debug("Refresh of transfer state for session failed due to the transfer session doesn't exist. This error is ingored.");
            } else {
               logger.error(error,
                  "Refresh of transfer state for session {0} failed with unexpected error.",
                  transferSessionId);
               setErrorStateInternalServerError(error);
            }
         } else {
            logger.debug("Refresh of transfer state for session failed due to the transfer session doesn't exist. This error is ingored.");
         }
      }
   }

   /**
    * Finished sessions are polled every 60 s; all others every 5 s.
    */
   private int getMonitorDelayMillis() {
      State.Values exportSessionState =
         this.exportSession.getState().getEnumValue();
      switch (exportSessionState) {
         case EXPORT_COMPLETED:
         case EXPORT_ERROR:
            // session export is already done, either successfully or in error;
            // monitor less often
            return SESSION_MONITOR_MILLIS_AFTER_DONE;
         default:
            break;
      }
      return SESSION_MONITOR_MILLIS;
   }

   /**
    * Done means COMPLETED or ERROR; expiry, deletion and cancellation check it so a task that
    * already ended is not failed or cancelled again.
    */
   private boolean isDone() {
      State state = this.exportSession.getState();
      if (State.EXPORT_COMPLETED.equals(state) || State.EXPORT_ERROR.equals(state)) {
         return true;
      }
      return false;
   }

   /**
    * Called from success, failure and cancellation paths; the flag makes lease completion and
    * transfer session release happen once.
    */
   private void ensureLeaseSessionCleanup() {
      if (!leaseCompleted) {
         // make sure our lease and transfer session handles and resources are released.
         completeExportLease(/*exception*/null);
         releaseTransferSession();
         leaseCompleted = true;
      }
   }
}
