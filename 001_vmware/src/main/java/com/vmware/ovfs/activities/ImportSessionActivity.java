package com.vmware.ovfs.activities;
import com.vmware.content.Library;
import com.vmware.content.library.Item;
import com.vmware.content.library.item.DownloadSession;
import com.vmware.content.library.item.Storage;
import com.vmware.content.library.item.StorageTypes;
import com.vmware.content.library.item.downloadsession.File;
import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.ovf.OvfCertificate;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfAuxiliaryData;
import com.vmware.ovfs.OvfManager;
import com.vmware.ovfs.OvfValidateContext;
import com.vmware.ovfs.OvfValidateResult;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.activities.events.IntermediateExceptionActivityEvent;
import com.vmware.ovfs.activities.events.IntermediateResultActivityEvent;
import com.vmware.ovfs.activities.events.RequestStateActivityEvent;
import com.vmware.ovfs.activities.state.DiskItem;
import com.vmware.ovfs.activities.state.OvfTransferItem;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.activities.state.TryInstantiateInput;
import com.vmware.ovfs.events.VcEventHelper;
import com.vmware.ovfs.handler.ConfigHandlerCollection;
import com.vmware.ovfs.hwconfig.HardwareConfigCache;
import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.ovfs.util.ChecksumInfo;
import com.vmware.ovfs.util.HttpUtil;
import com.vmware.ovfs.util.IntermediateResultListener;
import com.vmware.ovfs.util.LibraryItemServiceUtil;
import com.vmware.ovfs.util.TransferServiceUtil;
import com.vmware.ovfs.util.VimUtil;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.nsx.impl.OvfImportExportImpl;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.ovf.OvfWarning;
import com.vmware.vcenter.vdcs.VAppStartupProvider;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.events.ActivityEvent;
import com.vmware.vcloud.activity.events.ActivityEventListener;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.config.ConfigKey;
import com.vmware.vdcs.config.VdcsConfiguration;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.vapp.VAppInternalService;
import com.vmware.vdcs.vm.api.VirtualMachineServiceInternal;
import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vim.binding.vim.OvfConsumer;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Activity running an OVF import session.
 */
@TransientActivity
@SuppressWarnings("unused")
public class ImportSessionActivity extends
      SimpleTaskActivity<Void> implements
      SimpleActivityValidator, AuditableSimpleActivity<Void> {

   private static final Logger logger = LoggerHelper.getLogger(ImportSessionActivity.class);
   private static final ImportSessionActivity PHASES = Phases.of(ImportSessionActivity.class);

   public static final String SESSION_RESULT = "ImportSession";
   public static final String DELETE_SESSION_EVENT = "DeleteImportSession";
   public static final String QUERY_SESSION_EVENT = "QueryImportSession";

   public static final String INSTANTIATE_SESSION_EVENT = "InstantiateImportSession";
   public static final String TRY_INSTANTIATE_SESSION_EVENT = "TryInstantiateImportSession";

   private static final String PREFETCH_HARDWARE_CONFIG_FUTURE = "prefetchHardwareConfig";
   private static final String GET_LIBRARY_ITEM_FUTURE = "getLibraryItem";
   private static final String GET_LIBRARY_FUTURE = "getLibrary";
   private static final String RETRIEVE_DESCRIPTOR_FUTURE = "retrieveDescriptor";
   private static final String RETRIEVE_AUXILIARY_FILE_FUTURE_PREFIX = "retrieveAuxiliaryFile:";
   private static final String VALIDATE_TARGET_FUTURE = "validateTarget";
   private static final String CREATE_TRANSFER_SESSION_FUTURE = "createTransferSession";
   private static final String TRANSFER_SESSION_ADD_FILES_FUTURE = "transferSessionAddFiles";
   private static final String GET_TRANSFER_STATE_FUTURE = "getTransferItemStates";
   private static final String CREATE_VAPP_TREE_FUTURE = "createVAppTree";
   private static final String SETUP_NETWORKING_FUTURE = "setupNetworking";
   private static final String GET_VIM_CONFIG_FUTURE_PREFIX = "getVimConfig:";
   private static final String GET_VIM_CONFIG_TREE_FUTURE = "getVimConfigTree";
   private static final String IMPORT_VAPP_FUTURE = "importVapp";
   private static final String COMPLETE_LEASE_FUTURE = "exportLeaseComplete";

   private static final String GET_LEASE_STATE_FUTURE = "getImportLeaseState";
   private static final String GET_LEASE_ERROR_FUTURE = "getImportLeaseError";
   private static final String GET_LEASE_INFO_FUTURE = "getImportLeaseInfo";
   private static final String UPDATE_STARTUP_FUTURE_PREFIX = "updateStartup:";
   private static final String COMPLETION_FUTURE_PREFIX = "completion:";

   private static final String CREATE_DOWNLOAD_SESSION = "createDownloadSession";
   private static final String LIST_LIBRARY_ITEM_SESSION_FILES = "getLibraryItemSessionFiles";
   private static final String PREPARE_LIBRARY_ITEM_SESSION_FILE_PREFIX =
         "prepareLibraryItemSessionFile:";
   private static final String GET_LIBRARY_ITEM_FILES_STORAGE_INFO =
         "getLibraryItemFilesStorageInfo";
   private static final String COPY_DISK_FUTURE = "copyDisk_";
   private static final String COPY_DISK_TASK_INFO_FUTURE = "copyDiskTaskInfo_";
   private static final String GET_DISK_BACKING_INFO_FUTURE = "getDiskBackingInfo";
   private static final String CUSTOMIZE_VM_FUTURE_PREFIX = "customizeVm";

   public static final String IMPORT_SESSION_TASK_TYPE =
         "com.vmware.ovfs.ImportSession.Create";

   public static final String IMPORT_SESSION_LIB_TASK_TYPE =
         "com.vmware.ovfs.LibraryItem.instantiate";

   private int sessionTimeOut;

   /*
    * Session refresh intervals
    */
   // HTTP_NFC Lease renewal time
   private static final int HTTP_NFC_LEASE_REFRESH_MILLIS = 30 * 1000;
   // HTTP_NFC Lease refresh time
   private static final int HTTP_NFC_LEASE_MONITOR_MILLIS = 5 * 1000;
   // session refresh time
   private static final int SESSION_MONITOR_MILLIS = 5 * 1000;
   // session refresh time once import complete
   private static final int SESSION_MONITOR_MILLIS_AFTER_DONE = 60 * 1000;
   // session refresh time when monitoring super aggressively
   private static final int SESSION_MONITOR_MILLIS_SUPER_AGGRESSIVE = 500;
   // session refresh time when monitoring aggressively
   private static final int SESSION_MONITOR_MILLIS_AGGRESSIVE = 1 * 1000;
   // how long to keep monitoring aggressively
   private static final int SESSION_MONITOR_AGGRESSIVE_PERIOD = 10 * 1000;

   private static final List<String> VALID_PULL_SCHEMES = Arrays.asList("http", "https");

   /**
    * Id of the manifest auxiliary file
    */
   private static final String AUXILIARY_MANIFEST = "manifest";


   private static final String AUXILIARY_CERTIFICATE = "certificate";

   private static final String URI_SCHEMA_DS = "ds";

   /**
    * An Id and extension for auxiliary file types I can handle
    */
   private static final List<Pair<String, String>> auxiliaryFiles;
   static {
      List<Pair<String, String>> list = new ArrayList<>(2);
      list.add(Pair.of(AUXILIARY_MANIFEST, ".mf"));
      list.add(Pair.of(AUXILIARY_CERTIFICATE, ".cert"));
      auxiliaryFiles = list;
   }

   /*
    * Services and Utils
    */

   @SuppressWarnings("unused")
   @Autowired
   private SimpleActivityExecutor executor;

   @SuppressWarnings("unused")
   @Autowired
   private OvfManager ovfManager;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   @Qualifier("ovfTransferService")
   private TransferService transferService;
   @Autowired
   private TransferServiceUtil transferUtil;
   @Autowired @Qualifier("ovfLibraryItem")
   private Item libraryItem;
   @Autowired @Qualifier("ovfDownloadSession")
   private DownloadSession downloadSession;
   @Autowired @Qualifier("ovfDownloadSessionFile")
   private File downloadSessionFile;
   @Autowired @Qualifier("ovfVapiStorage")
   private Storage storage;
   @Autowired @Qualifier("ovfLibrary")
   private Library library;
   @Autowired
   private LibraryItemServiceUtil libraryItemUtil;
   @Autowired
   private OvfImportExportImpl nsxOvfImportExport;

   @Autowired
   private VAppInternalService vappInternal;
   @Autowired
   VdcsConfiguration vdcsConfiguration;
   @Autowired
   private VAppStartupProvider vappStartup;
   @Autowired
   private VirtualMachineServiceInternal vmInternal;
   @Autowired
   private VimUtil vimUtil;
   @Autowired
   private HttpUtil httpUtil;
   @Autowired
   private HardwareConfigCache configCache;
   @Autowired
   private ConfigHandlerCollection configHandlers;
   @Autowired
   VcEventHelper vcEventHelper;

   /*
    * Initial Parameters
    */

   /**
    * Where to import the OVF
    */
   private TargetInfo targetInfo;

   /**
    * Create spec of the import session.
    */
   private ImportSessionTypes.CreateSpec importParams;

   /*
    * Mutable State
    */
   private ManagedObjectReference importLeaseRef;
   private HttpNfcLease.Info importLeaseInfo;
   private int importLeaseProgress;
   private transient long importLeaseTimestamp;
   private ImportSessionTypes.Info importSession;

   /**
    * Descriptor from source.
    */
   private String ovfDescriptor;
   private transient EnvelopeElement ovfEnvelope;

   /**
    *  manifest file name
    */
   private String manifestFileName = null;

   /**
    * raw manifest content
    */
   private String manifestContent = null;

   /**
    * manifest map containing {filename: checksum} pairs
    */
   private Map<String, ChecksumInfo> manifestMap = null;

   /**
    * OVF certificate
    */
   private OvfCertificate ovfCertificate = null;

   /**
    * Client token for hardware config requests
    */
   private String hardwareConfigToken;

   /**
    * Context for target validation
    */
   private OvfValidateContext validateTargetContext;

   /**
    * Cached result of target validation
    */
   private OvfValidateResult validateTargetResult;

   /**
    * Auxiliary data of the OVF.
    */
   private OvfAuxiliaryData auxiliaryData;

   /**
    * External message bundle file references
    */
   private Map<String, String> externalMsgBundleFileRefs;

   /**
    * Structural elements of the OVF content
    */
   private VAppTree vappTree;

   /**
    * Client token for creating the transfer session
    */
   private String transferSessionToken;

   /**
    * Id of the transfer session
    */
   private String transferSessionId;

   /**
    * Transfer items of this import session.
    */
   private Map<String, OvfTransferItem> importFileItems;

   /**
    * Cache of TransferItemStates fetched by {@link #refreshTransferState}.
    * <b>volatile</b> because updated from another thread
    */
   private volatile List<TransferItemState> transferStates;

   /**
    * Time the disk transfers started
    */
   private transient long startedDisksAtTimestamp;

   /**
    * Transient timestamp of the transferStates
    */
   private transient long transferStateTimestamp;
   /**
    * Transient timestamp of the last copy disk task state fetch
    */
   private transient long copyDiskTaskStateTimestamp;

   /**
    * Disk items of the import
    */
   private List<DiskItem> diskItems;

   /**
    * disk copy task refs
    */
   private List<ManagedObjectReference> diskTaskRefs;

   /**
    * Disk file backings by key
    */
   private Map<String, VirtualDevice.FileBackingInfo> diskDeviceKeyMap;

   /**
    * Disk copy progress
    */
   private int copyDiskProgress = -1;

   /**
    * Prepared files of the library item download session
    */
   List<FileTypes.Info> preparedFileList;

   /**
    * Id of the library item download session
    */
   String downloadSessionId = null;

   /**
    * Storage info of the library item files
    */
   private Map<String, StorageTypes.Info> storageInfos;


   /**
    * Whether deletion of the session was requested
    */
   private boolean deleteRequested;

   /**
    * Whether importing from a library item as source
    */
   private boolean fromLibrary;

   /**
    * guard to only allow one transfer state refresh at a time
    */
   private volatile boolean refreshingTransferState;

   /**
    * whether the copy disk task state has been refreshed
    */
   private boolean refreshedCopyDiskTaskState;

   /**
    * whether the source is an OVA
    */
   private boolean isSourceOva = false;

   /**
    * whether the source is pushed
    */
   private boolean isPush= false;

   private boolean isPull = false;

   private boolean pushManifest = false;

   private boolean pushCertificate = false;
   /**
    * retries of manifest and certificate processing
    */
   private int manifestCertificateRetryCount = 0;

   private boolean doPlacementForRP;

   private String sourceSslThumbprint;
   /**
    * Library Item details
    */
   private String libraryItemName = "";
   private String libraryName = "";
   private String libraryId = "";
   /*
    * Instantiation parameters
    */
   private List<Structure> instantiationParams;

   /**
    * OstNode for instantiation.
    */
   private OvfConsumer.OstNode instantiationOstNode;

   /**
    * Retry count
    */
   private int retryCount;

   /** Session timestamp
    */
   private transient long timestamp = System.currentTimeMillis();

   private transient volatile ActivityEventListener resultListener;

   public ImportSessionActivity(URI sessionId, TargetInfo targetInfo,
         ImportSessionTypes.CreateSpec params,
         ManagedObjectReference target,
         ActivityEventListener resultListener) {
      super(sessionId, sessionId,
            params.getSourceType().equals(ImportSessionTypes.SourceType.CONTENT_LIBRARY_SOURCE)
                  ? IMPORT_SESSION_LIB_TASK_TYPE : IMPORT_SESSION_TASK_TYPE, target);

      this.targetInfo = targetInfo;
      this.importParams = params;
      this.resultListener = resultListener;
      this.transferSessionToken = ActivityUtils.newClientToken();
      this.hardwareConfigToken = ActivityUtils.newClientToken();
   }

   public ImportSessionActivity() {
   }

   public void afterDatabaseLoad() {
      logger.debug("Resetting session timestamp");
      timestamp = System.currentTimeMillis();
   }

   /**
    * Handle a RequestState Event and post the result to the event's result listener.
    */
   @Override
   public void handleActivityEvent(Object eventEmitter, ActivityEvent activityEvent) {
      logger.debug("received event {0}", activityEvent);

      if (! (activityEvent instanceof RequestStateActivityEvent)) return;
      RequestStateActivityEvent event = (RequestStateActivityEvent) activityEvent;

      if (deleteRequested || importSession == null) {
         logger.debug("dropping event {0}", activityEvent);
         if (event.getResultName() != null) {
            com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(NotFound.class)
               .append(MessageKeys.object_not_found, getEntityId())
               .build();
            postRequestStateResult(event, error);
         }
         return;
      }
      renew();

      final String sessionId = getEntityId();
      switch (event.getName()) {

      case DELETE_SESSION_EVENT:
         logger.debug("Deletion of session {0} requested", sessionId);
         if (event.getResultName() != null) {
            postRequestStateResult(event, null);
         }
         deleteRequested = true;
         break;

      case QUERY_SESSION_EVENT:
       logger.debug("Querying of session {0} requested", sessionId);

       @SuppressWarnings("unchecked")
       IntermediateResultListener<ImportSessionTypes.Info> listener =
             (IntermediateResultListener<ImportSessionTypes.Info>) event.getResultListener();

       if (ImportSessionTypes.SourceType.PUSH_SOURCE.equals(importParams.getSourceType())
             && ((ImportSessionTypes.State.IMPORT_SELECTING_OVF_PARAMS
                   .equals(importSession.getState()))
             || (ImportSessionTypes.State.IMPORT_FILE_TRANSFER
                   .equals(importSession.getState()))
                  || ImportSessionTypes.State.IMPORT_MSG_BUNDLES_TRANSFER
                  .equals(importSession.getState()))) {
          refreshTransferState(true, listener);
        } else {
         postResultEvent(listener);
       }
       break;

      case INSTANTIATE_SESSION_EVENT:
         logger.debug("Instantiation of session {0} requested...", sessionId);

         if (! ImportSessionTypes.State.IMPORT_SELECTING_OVF_PARAMS
               .equals(importSession.getState())) {
            logger.error("Cannot instantiate session {0} in its current state: {1}",
                  sessionId, importSession.getState());
            com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(NotAllowedInCurrentState.class)
               .append(MessageKeys.invalid_state_for_operation, importSession.getState())
               .build();
            postRequestStateResult(event, error);
            return;
      } else if (this.targetInfo.isProbe()) {
         logger.error("Cannot instantiate probe session {0}", sessionId);
         com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(Unsupported.class)
            .append(MessageKeys.invalid_target_for_instantiate)
            .build();
         postRequestStateResult(event, error);
         return;
      } else if (instantiationParams != null) {
         logger.error("Cannot instantiate session, instantiate already requested");
         com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(NotAllowedInCurrentState.class)
            .append(MessageKeys.instantiate_already_requested)
            .build();
         postRequestStateResult(event, error);
         return;
      }

      instantiationParams = (List<Structure>) event.getArgs()[0];
      final List<OvfWarning> instantiationWarnings = (List<OvfWarning>) event.getArgs()[1];
      instantiationOstNode = (OvfConsumer.OstNode) event.getArgs()[2];
      addWarnings(instantiationWarnings);

      postRequestStateResult(event, null);
      logger.debug("Instantiation of session {0} requested", sessionId);
      break;
      case TRY_INSTANTIATE_SESSION_EVENT:
        logger.debug("Try-instantiate of session {0} requesting...", sessionId);
        TryInstantiateInput input = getTryInstantiateInput();
        postRequestStateResult(event, input);
        logger.debug("Try-instantiate of session {0} requested", sessionId);
        break;
      default:
         logger.warn("Received unexpected request event: {0}", event);
         if (event.getResultName() != null) {
            com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(Unsupported.class)
               .append(MessageKeys.unexpected_event)
               .build();
            postRequestStateResult(event, error);
         }
      }
   }

   /**
    * Wrap the returned object in an postable event.
    * An Exception is wrapped in an ExecutionException.
    * @param event from the posted requestStateEvent
    * @param result null for void results, an Exception to abort, or other result
    */
   private void postRequestStateResult(RequestStateActivityEvent event, Object result) {
      final String resultName = event.getResultName();
      final ActivityEvent activityEvent;
      if (result instanceof Exception) {
         final ExecutionException ee = new ExecutionException((Exception) result);
         activityEvent = new IntermediateExceptionActivityEvent(this, resultName, ee);
      } else {
         activityEvent = new IntermediateResultActivityEvent<>(this, resultName, result);
      }
      ActivityEventListener eventListener = event.getResultListener();
      eventListener.onActivityEvent(this, activityEvent);
   }

   @Override
   public Phase phaseException(final Throwable throwable, final Phase phase) {
      logger.error(throwable, "Uncaught phase exception");
      // without a session, finish with the error
      if (importSession == null) {
         final com.vmware.vapi.std.errors.Error error = OvfUnexpectedErrorFactory.asVapiError(throwable);
         return finish(error);
      }
      if (! ImportSessionTypes.State.IMPORT_ERROR.equals(importSession.getState())) {
         setErrorStateInternalServerError(throwable);
      }
      // keep monitoring the session
      return PHASES.phaseMonitorSession();
   }

   @Override
   public Phase phaseBegin() {
      logger.debug("Start OVF import session with OVF_OPERATION_ID {0}, OVF_SESSION_ID {1}",
            Activation.getOperationId(), getEntityId());
      int timeoutValue = vdcsConfiguration.getInt(ConfigKey.OVF_IMPORT_SESSION_TIMEOUT);
      logger.debug("ImportSession {0} timeout is {1} minutes", getEntityId(), timeoutValue);
      sessionTimeOut = ((int) TimeUnit.MINUTES.toMillis(timeoutValue));
      switch (importParams.getSourceType().getEnumValue()) {
      case PUSH_SOURCE:
         return configureTransferSessionForImport();
      case PULL_SOURCE:
         final URI pullSource = importParams.getPullSource();
         if (!isValidPullSource(pullSource)) {
            logger.error("Invalid pull source: {0}", pullSource);
            com.vmware.vapi.std.errors.Error vapiError = new VapiErrorBuilder(InvalidArgument.class)
                  .append(MessageKeys.invalid_pull_source).build();
            return finish(vapiError);
         }
         return configureTransferSessionForImport();
      case CONTENT_LIBRARY_SOURCE:
         fromLibrary = true;
         return getLibraryItem();
      default:
         logger.error("Unknown sourceType {0} for OVF import session",
               importParams.getSourceType().name());
         com.vmware.vapi.std.errors.Error vapiError = new VapiErrorBuilder(Unsupported.class)
               .append(MessageKeys.unexpected_source_type).build();
         return finish(vapiError);
      }
   }

}
