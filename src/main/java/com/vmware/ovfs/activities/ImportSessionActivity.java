/*
 * Drives an OVF import session as a chain of phases: each phase starts asynchronous calls,
 * registers their futures under string keys and returns the phase that reads them, with
 * phaseMonitorSession as the polling hub. The descriptor arrives through a transfer session (push
 * or pull) or a library download session, is parsed, checked against any manifest and certificate,
 * localized and validated by each config handler. After an instantiate request event the vApp tree
 * is built and placed, importVApp is called and disks move through a new transfer session under
 * the import lease. Errors, cancel, deletion and expiry release the sessions and complete the
 * lease.
 */
package com.vmware.ovfs.activities;
import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.content.Library;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.item.DownloadSession;
import com.vmware.content.library.item.DownloadSessionModel;
import com.vmware.content.library.item.Storage;
import com.vmware.content.library.item.StorageTypes;
import com.vmware.content.library.item.downloadsession.File;
import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.ovf.MsgBundle;
import com.vmware.ovf.OvfCertificate;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.OvfResult;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.StringsElement;
import com.vmware.ovf.util.StringUtil;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfAuxiliaryData;
import com.vmware.ovfs.OvfAuxiliaryDataImpl;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfImportResult;
import com.vmware.ovfs.OvfManager;
import com.vmware.ovfs.OvfValidateContext;
import com.vmware.ovfs.OvfValidateContextImpl;
import com.vmware.ovfs.OvfValidateResult;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.activities.events.IntermediateExceptionActivityEvent;
import com.vmware.ovfs.activities.events.IntermediateResultActivityEvent;
import com.vmware.ovfs.activities.events.RequestStateActivityEvent;
import com.vmware.ovfs.activities.state.DiskItem;
import com.vmware.ovfs.activities.state.OvfTransferItem;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.activities.state.TryInstantiateInput;
import com.vmware.ovfs.events.OvfEventType;
import com.vmware.ovfs.events.VcEventHelper;
import com.vmware.ovfs.handler.ConfigHandler;
import com.vmware.ovfs.handler.ConfigHandlerCollection;
import com.vmware.ovfs.hwconfig.HardwareConfigCache;
import com.vmware.ovfs.hwconfig.PrefetchForTargetActivity;
import com.vmware.ovfs.impl.OvfParseErrorFactory;
import com.vmware.ovfs.impl.OvfServerErrorFactory;
import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.ovfs.util.ChecksumInfo;
import com.vmware.ovfs.util.DatastoreUtil;
import com.vmware.ovfs.util.HttpUtil;
import com.vmware.ovfs.util.ImportUtil;
import com.vmware.ovfs.util.IntermediateResultListener;
import com.vmware.ovfs.util.LibraryItemServiceUtil;
import com.vmware.ovfs.util.ManifestParser;
import com.vmware.ovfs.util.OvfFaultUtil;
import com.vmware.ovfs.util.TransferServiceUtil;
import com.vmware.ovfs.util.VimUtil;
import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferEndpointState;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.transfer.TransferStatus;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.ExceptionConverter;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.nsx.impl.OvfImportExportImpl;
import com.vmware.vcenter.ovf.DatastoreMappingParams;
import com.vmware.vcenter.ovf.DiskProvisioningType;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.ovf.NetworkMappingParams;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfFileInfo;
import com.vmware.vcenter.ovf.OvfInfo;
import com.vmware.vcenter.ovf.OvfMessage;
import com.vmware.vcenter.ovf.OvfWarning;
import com.vmware.vcenter.ovf.SourceNetwork;
import com.vmware.vcenter.ovf.VcenterGuestCustomization;
import com.vmware.vcenter.ovf.VcenterGuestCustomizationParams;
import com.vmware.vcenter.vdcs.NicModel;
import com.vmware.vcenter.vdcs.VAppStartupModel;
import com.vmware.vcenter.vdcs.VAppStartupProvider;
import com.vmware.vcenter.vdcs.VAppTypes;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vcenter.vdcs.VmNetworkingModel;
import com.vmware.vcenter.vdcs.VmStorageModel;
import com.vmware.vcenter.vdcs.VmVAppModel;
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
import com.vmware.vdcs.util.MockedAsyncContext;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vdcs.vapp.VAppInternalService;
import com.vmware.vdcs.vm.activities.GetVmConfigSpecTreeClassicActivity;
import com.vmware.vdcs.vm.api.VirtualMachineServiceInternal;
import com.vmware.vdcs.vm.api.VirtualMachineServiceTypesInternal;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.FileManager;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vim.binding.vim.ImportSpec;
import com.vmware.vim.binding.vim.OvfConsumer;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.fault.OvfImportFailed;
import com.vmware.vim.binding.vim.fault.Timedout;
import com.vmware.vim.binding.vim.vApp.EntityConfigInfo;
import com.vmware.vim.binding.vim.vApp.VAppConfigSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.util.PmemUtil;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import lombok.SneakyThrows;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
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
   /**
    * Phase methods called through this handle return the Phase that the caller hands back to name
    * the next step, and delayInMs on that value postpones the step; some call sites invoke a phase
    * method directly instead and return its result.
    */
   private static final ImportSessionActivity PHASES = Phases.of(ImportSessionActivity.class);

   /**
    * Result name used toward the creator's listener: createImportSession posts the session id
    * under it and finish posts a failure under it, both sites repeating the text as a literal.
    */
   public static final String SESSION_RESULT = "ImportSession";
   /**
    * Names of the request events dispatched in handleActivityEvent, together with the query and
    * instantiate names below; any other name gets an Unsupported reply when a result is wanted.
    */
   public static final String DELETE_SESSION_EVENT = "DeleteImportSession";
   public static final String QUERY_SESSION_EVENT = "QueryImportSession";

   public static final String INSTANTIATE_SESSION_EVENT = "InstantiateImportSession";
   public static final String TRY_INSTANTIATE_SESSION_EVENT = "TryInstantiateImportSession";

   /**
    * Keys under which futures are registered and later read back with getFutureResult; a phase
    * that registers a key must be followed by one that reads the same key. Most registrations in
    * this class pass the literal text instead of these constants.
    */
   private static final String PREFETCH_HARDWARE_CONFIG_FUTURE = "prefetchHardwareConfig";
   private static final String GET_LIBRARY_ITEM_FUTURE = "getLibraryItem";
   private static final String GET_LIBRARY_FUTURE = "getLibrary";
   private static final String RETRIEVE_DESCRIPTOR_FUTURE = "retrieveDescriptor";
   /**
    * Suffixed with the auxiliary type (manifest or certificate) or with a message bundle href, so
    * each fetched file has its own future.
    */
   private static final String RETRIEVE_AUXILIARY_FILE_FUTURE_PREFIX = "retrieveAuxiliaryFile:";
   private static final String VALIDATE_TARGET_FUTURE = "validateTarget";
   private static final String CREATE_TRANSFER_SESSION_FUTURE = "createTransferSession";
   private static final String TRANSFER_SESSION_ADD_FILES_FUTURE = "transferSessionAddFiles";
   /**
    * Shared by the initial state query and every later refresh; updateSessionFileInfo reads it
    * only while a refresh is marked pending.
    */
   private static final String GET_TRANSFER_STATE_FUTURE = "getTransferItemStates";
   private static final String CREATE_VAPP_TREE_FUTURE = "createVAppTree";
   private static final String SETUP_NETWORKING_FUTURE = "setupNetworking";
   /**
    * Suffixed with a vApp tree path, giving one future per vApp or VM node that
    * phaseGetVimPlacementSpecResult reads by the same path.
    */
   private static final String GET_VIM_CONFIG_FUTURE_PREFIX = "getVimConfig:";
   private static final String GET_VIM_CONFIG_TREE_FUTURE = "getVimConfigTree";
   private static final String IMPORT_VAPP_FUTURE = "importVapp";
   /**
    * Key of the HttpNfcLease completion future registered by completeImportLease() and read in
    * phaseGetCompleteLeaseResult.
    */
   private static final String COMPLETE_LEASE_FUTURE = "exportLeaseComplete";

   private static final String GET_LEASE_STATE_FUTURE = "getImportLeaseState";
   private static final String GET_LEASE_ERROR_FUTURE = "getImportLeaseError";
   private static final String GET_LEASE_INFO_FUTURE = "getImportLeaseInfo";
   /**
    * Suffixed with a vapi id, one key per entity that has a startup model.
    */
   private static final String UPDATE_STARTUP_FUTURE_PREFIX = "updateStartup:";
   /**
    * Suffixed with a vApp vapi id, one key per vApp finalized in finalizeVAppTree.
    */
   private static final String COMPLETION_FUTURE_PREFIX = "completion:";

   private static final String CREATE_DOWNLOAD_SESSION = "createDownloadSession";
   private static final String LIST_LIBRARY_ITEM_SESSION_FILES = "getLibraryItemSessionFiles";
   /**
    * Suffixed with the library file name, so each prepare call has its own future.
    */
   private static final String PREPARE_LIBRARY_ITEM_SESSION_FILE_PREFIX =
         "prepareLibraryItemSessionFile:";
   private static final String GET_LIBRARY_ITEM_FILES_STORAGE_INFO =
         "getLibraryItemFilesStorageInfo";
   /**
    * Suffixed with the disk item's source id; the future yields the copy task reference.
    */
   private static final String COPY_DISK_FUTURE = "copyDisk_";
   /**
    * Suffixed with a copy task moref value; the future yields that task's TaskInfo for progress.
    */
   private static final String COPY_DISK_TASK_INFO_FUTURE = "copyDiskTaskInfo_";
   private static final String GET_DISK_BACKING_INFO_FUTURE = "getDiskBackingInfo";
   /**
    * Joined with the VM vapi id without any separator.
    */
   private static final String CUSTOMIZE_VM_FUTURE_PREFIX = "customizeVm";

   /**
    * Task type for push and pull sources; the constructor picks this one or the library type
    * below.
    */
   public static final String IMPORT_SESSION_TASK_TYPE =
         "com.vmware.ovfs.ImportSession.Create";

   public static final String IMPORT_SESSION_LIB_TASK_TYPE =
         "com.vmware.ovfs.LibraryItem.instantiate";

   /**
    * Expiry window in milliseconds, set in phaseBegin from the configured minutes; isExpired
    * compares it with the time since the last renew.
    */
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

   /**
    * Schemes accepted for pull sources; isValidPullSource lower-cases the URI scheme first, so
    * HTTPS passes and a URI without scheme does not.
    */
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
      // Order matters: the manifest is requested and read before the certificate, and each
      // extension is appended to the descriptor base name, so base vm gives vm.mf and vm.cert.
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

   /**
    * Parses descriptors, builds message bundles and creates the vApp tree for import.
    */
   @SuppressWarnings("unused")
   @Autowired
   private OvfManager ovfManager;

   /**
    * Supplies vCenter handles; every borrow in this class is closed by try-with-resources right
    * after the calls are issued.
    */
   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /**
    * Creates transfer sessions, adds items and reports item states through async callbacks; both
    * the metadata transfer and the disk transfer go through it.
    */
   @Autowired
   @Qualifier("ovfTransferService")
   private TransferService transferService;
   /**
    * Builds transfer items and endpoints and interprets transfer states: file content, progress,
    * errors and checksums.
    */
   @Autowired
   private TransferServiceUtil transferUtil;
   /**
    * Content library stubs used only for library sources: item and library lookup, download
    * sessions, file preparation and storage info.
    */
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
   /**
    * Maps prepared library files to transfer URIs for auxiliary files and message bundles.
    */
   @Autowired
   private LibraryItemServiceUtil libraryItemUtil;
   /**
    * Sets up networking from the descriptor and the source-to-target network map before placement.
    */
   @Autowired
   private OvfImportExportImpl nsxOvfImportExport;

   @Autowired
   private VAppInternalService vappInternal;
   /**
    * Source of the import session timeout read in phaseBegin.
    */
   @Autowired
   VdcsConfiguration vdcsConfiguration;
   /**
    * Applies vApp or VM startup settings after finalization.
    */
   @Autowired
   private VAppStartupProvider vappStartup;
   /**
    * Produces per-VM placement specs when placing against a DRS-enabled cluster.
    */
   @Autowired
   private VirtualMachineServiceInternal vmInternal;
   /**
    * Builds the ImportSpec from the vApp tree and config specs and can turn off eager scrub for
    * its disks.
    */
   @Autowired
   private VimUtil vimUtil;
   /**
    * Fetches pull-source SSL thumbprints and downloads descriptors, auxiliary files and bundles
    * over HTTP.
    */
   @Autowired
   private HttpUtil httpUtil;
   /**
    * Maps a resource pool to its compute resource when checking storage-profile targets.
    */
   @Autowired
   private HardwareConfigCache configCache;
   /**
    * Handlers that validateTarget consults one by one in list order.
    */
   @Autowired
   private ConfigHandlerCollection configHandlers;
   /**
    * Posts deploy success or failure events for library-sourced imports.
    */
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
   /**
    * Lease info fetched once the lease is ready; holds the imported root entity and the device
    * URLs that become disk transfer targets.
    */
   private HttpNfcLease.Info importLeaseInfo;
   /**
    * Last progress reported to the lease; refreshImportLease never reports a lower value.
    */
   private int importLeaseProgress;
   /**
    * Time of the last lease progress report; it is zero until the first report, so the first
    * refresh check passes on time alone.
    */
   private transient long importLeaseTimestamp;
   /**
    * Client-visible session info; null until createImportSession, and request events and
    * phaseException check for that null before using it.
    */
   private ImportSessionTypes.Info importSession;

   /**
    * Descriptor from source.
    */
   private String ovfDescriptor;
   /**
    * Envelope from the pre-parse, later replaced by the localized parse; null until parsed and
    * cleared again by setErrorState.
    */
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

   /**
    * Set for pull sources; with isPush, isSourceOva and the push flags it decides in
    * shouldGetManifest and shouldGetCertificate whether those files are expected.
    */
   private boolean isPull = false;

   /**
    * Whether the push option asks for a manifest item, derived in
    * configureTransferSessionForImport.
    */
   private boolean pushManifest = false;

   /**
    * Whether the push option asks for a certificate item, derived in
    * configureTransferSessionForImport.
    */
   private boolean pushCertificate = false;
   /**
    * retries of manifest and certificate processing
    */
   private int manifestCertificateRetryCount = 0;

   /**
    * True when the storage-profile target resolves to a DRS-enabled cluster; VM config specs then
    * come from per-VM placement futures instead of the classic tree future.
    */
   private boolean doPlacementForRP;

   /**
    * Thumbprint fetched from the pull source and attached to every source endpoint created for it.
    */
   private String sourceSslThumbprint;
   /**
    * Library Item details
    */
   private String libraryItemName = "";
   /**
    * Library name and id recorded for the deploy audit events.
    */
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

   /**
    * Creator's listener: receives the session id once from createImportSession, which then nulls
    * it, or a failure from finish if that comes first.
    */
   private transient volatile ActivityEventListener resultListener;

   /**
    * Task type depends on the source: library sources use the library instantiate type, all others
    * the session create type. Both client tokens are generated once, and the same transfer token
    * is passed to every createSession call this activity makes.
    */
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

   /**
    * timestamp is transient, so it is reset here and isExpired measures the window from the load
    * time.
    */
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

      // Only request-state events are handled; anything else is dropped without a reply.
      if (! (activityEvent instanceof RequestStateActivityEvent)) return;
      RequestStateActivityEvent event = (RequestStateActivityEvent) activityEvent;

      // After deletion was requested, or before createImportSession ran, callers that want a
      // result get NotFound, and the expiry clock is not renewed.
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
      // Any accepted request counts as activity and pushes expiry back by a full timeout.
      renew();

      final String sessionId = getEntityId();
      switch (event.getName()) {

      // Only flags the deletion and acknowledges it; phaseMonitorSession cancels the task and
      // finishes on its next pass.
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

       // Push sessions still exchanging files get their reply only after a forced transfer state
       // refresh, so the posted file list shows current upload targets; ResultAsyncCallbackFuture
       // posts it when the states arrive. Other sessions get the current snapshot at once.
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

         // Checked in order: the session must be waiting for parameters, must not be a probe and
         // must not already have parameters; each rejection replies with an error and leaves the
         // state as it is.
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

      // Arguments are positional: parameter structures, then warnings, then the OstNode. Setting
      // instantiationParams is the signal phaseMonitorSession polls for in
      // IMPORT_SELECTING_OVF_PARAMS.
      instantiationParams = (List<Structure>) event.getArgs()[0];
      final List<OvfWarning> instantiationWarnings = (List<OvfWarning>) event.getArgs()[1];
      instantiationOstNode = (OvfConsumer.OstNode) event.getArgs()[2];
      addWarnings(instantiationWarnings);

      postRequestStateResult(event, null);
      logger.debug("Instantiation of session {0} requested", sessionId);
      break;
      case TRY_INSTANTIATE_SESSION_EVENT:
        logger.debug("Try-instantiate of session {0} requesting...", sessionId);
        // Replies with a snapshot of the session inputs; the session state is not changed.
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
      // The reply goes to the listener carried by the event, not to resultListener; an Exception
      // result becomes an exception event wrapped in ExecutionException, anything else including
      // null a result event.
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

   /**
    * Catches uncaught phase failures: with no session yet the activity ends with the error;
    * otherwise the session is marked failed once and monitoring goes on, so clients can still
    * query it until deletion or expiry ends it.
    */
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

   /**
    * Reads the timeout first because isExpired relies on it in every later monitor pass, then
    * branches on the source type. Example: a configured 30 minutes gives 1,800,000 ms; values
    * above about 35,791 minutes do not fit the int cast.
    */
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

   private boolean isValidPullSource(URI pullSource) {
      String scheme = pullSource.getScheme();
      if (scheme != null) { scheme = scheme.toLowerCase(Locale.ENGLISH); }
      return VALID_PULL_SCHEMES.contains(scheme);
   }

   /**
    * Library path start: the item is fetched first so its type and library can be checked before
    * any download session is opened.
    */
   private Phase getLibraryItem() {
      String clItemId = importParams.getContentLibraryItem();

      logger.debug("Requesting library item {0}...", clItemId);
      AsyncCallbackFuture<ItemModel> asyncCallback = new AsyncCallbackFuture<>();
      libraryItem.get(clItemId, asyncCallback);
      registerFuture("getLibraryItem", asyncCallback);
      logger.debug("Requested library item {0}", clItemId);

      return PHASES.phaseGetLibraryItemResult();
   }

   /**
    * Builds the first transfer session, carrying only the descriptor and, where needed, manifest
    * and certificate; disks get a separate session after the lease is ready. The descriptor target
    * is a text endpoint, and getOvfDescriptor later reads the descriptor from that target's
    * content.
    */
   private Phase configureTransferSessionForImport() {
      pushManifest = transferUtil.shouldPushManifest(importParams.getPushSourceOvfOption());
      pushCertificate = transferUtil.shouldPushCertificate(importParams.getPushSourceOvfOption());

      TransferItem ovfTransferItem = new TransferItem();
      ovfTransferItem.setName("descriptor.ovf");
      ovfTransferItem.setType(ItemType.OVF);

      TransferEndpoint textTarget = transferUtil.createTextEndpoint();
      ovfTransferItem.setTargets(Collections.singletonList(textTarget));

      TransferItem manifestTransferItem = null;
      TransferItem certificateTransferItem = null;

      // Pull Deploy
      if (ImportSessionTypes.SourceType.PULL_SOURCE.equals(importParams.getSourceType())) {
         isPull = true;

         URI sourceUri = importParams.getPullSource();

         // get thumbprint for ssl endpoint
         sourceSslThumbprint = httpUtil.getSslThumbprint(sourceUri);

         TransferEndpoint source = new TransferEndpoint();
         source.setUri(sourceUri);
         source.setSslCertificateThumbprint(sourceSslThumbprint);
         ovfTransferItem.setSource(source);

         logger.debug("Pull source uri: {0}", sourceUri);

         // Source is OVA: transfer the OVF descriptor, manifest and certificate content out of it.
         if(StringUtils.endsWithIgnoreCase(sourceUri.getPath(), ".ova")) {
            isSourceOva = true;
            ovfTransferItem.setName("descriptor.ova");
            ovfTransferItem.setType(ItemType.SOURCE_OVA);
            ovfTransferItem.setOvaTransferOption(TransferItem.OvaTransferOption.OVF_MF_CERT_CONTENT);
         } else {
            // pull deploy from OVF: always create manifest and certificate items
            manifestTransferItem = transferUtil.createManifestTransferItemByPull(sourceUri, sourceSslThumbprint);
            certificateTransferItem = transferUtil.createCertificateTransferItemByPull(sourceUri, sourceSslThumbprint);
         }
      // Push Deploy
      } else if (ImportSessionTypes.SourceType.PUSH_SOURCE.equals(importParams.getSourceType())) {

         isPush = true;

         // Push Deploy from OVA source
         isSourceOva = ImportSessionTypes.PushSourceContentType.OVA_SOURCE.equals(importParams.getPushSourceContentType());

         if (isSourceOva) {
            logger.debug("Session {0}: Creating transfer item for OVF descriptor for OVA push deploy.", getEntityId());

            ovfTransferItem.setName("descriptor.ova");
            ovfTransferItem.setType(ItemType.SOURCE_OVA);
            ovfTransferItem.setOvaTransferOption(TransferItem.OvaTransferOption.OVF_MF_CERT_CONTENT);
         } else {
            // Push OVF adds manifest and certificate items only when the push option asks for
            // them, while pull OVF always adds both.
            if (pushManifest) {
               manifestTransferItem = transferUtil.createManifestTransferItemByPush();
            }
            if (pushCertificate) {
               certificateTransferItem = transferUtil.createCertificateTransferItemByPush();
            }
         }
      }

      // Descriptor item first, then the optional manifest and certificate items.
      List<TransferItem> items = new ArrayList<>();
      items.add(ovfTransferItem);
      if (manifestTransferItem != null) {
         items.add(manifestTransferItem);
      }
      if (certificateTransferItem != null) {
         items.add(certificateTransferItem);
      }
      AsyncCallbackFuture<String> asyncCallback = new AsyncCallbackFuture<>();
      transferService.createSession(transferSessionToken, items, asyncCallback);
      registerFuture("createTransferSession", asyncCallback);

      logger.debug("Configured transfer of descriptor");
      return PHASES.phaseGetTransferSessionResult();
   }

   /**
    * Failures here end the activity through finish, because no import session exists yet for
    * clients to poll.
    */
   public Phase phaseGetTransferSessionResult() {
      try {
         logger.debug("Get transfer session for descriptor...");
         transferSessionId = getFutureResult("createTransferSession");
         logger.debug("transferSessionId = {0}", transferSessionId);
         return getInitialTransferState();
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error(cause, "Creation of transfer session failed");
         if (cause instanceof Error) {
            return finish(cause);
         } else {
            Error error = OvfUnexpectedErrorFactory.asVapiError(cause);
            return finish(error);
         }
      }
   }

   /**
    * The initial item states are fetched before the session is published, so push clients see
    * their upload targets in the first session info.
    */
   private Phase getInitialTransferState() {
      logger.debug("Requesting initial transfer state...");
      AsyncCallbackFuture<List<TransferItemState>> asyncCallback = new AsyncCallbackFuture<>();
      transferService.getItemStates(transferSessionId, asyncCallback);
      registerFuture("getTransferItemStates", asyncCallback);
      logger.debug("Requested initial transfer state");

      return PHASES.phaseGetInitialTransferStateResult();
   }

   public Phase phaseGetInitialTransferStateResult() {
      try {
         logger.debug("Get initial transfer state...");
         transferStates = getFutureResult("getTransferItemStates");
         logger.debug("Got initial transfer state = {0}", transferStates);


         List<OvfFileInfo> fileInfos;
         // Push sources expose their upload file infos right away; for every other source the file
         // list starts empty.
         if (ImportSessionTypes.SourceType.PUSH_SOURCE.equals(importParams.getSourceType())) {
            Map<String, String> msgBundles = Collections.emptyMap();
            fileInfos = transferUtil.getOvfFileInfoForImport(transferStates, msgBundles, isSourceOva);
         } else {
            fileInfos = Collections.emptyList();
         }

         // Publishes the session; from here on errors go into the session state instead of ending
         // the activity.
         createImportSession(fileInfos);

         // Reset because phaseMonitorSession counts descriptor retrieval attempts in retryCount.
         retryCount = 0;
         return PHASES.phaseMonitorSession();
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error(cause, "Failed to get initial transfer state");
         if (cause instanceof Error) {
            return finish(cause);
         } else {
            Error error = OvfUnexpectedErrorFactory.asVapiError(cause);
            return finish(error);
         }
      }
   }

   public Phase phaseGetLibraryItemResult() {
      try {
         logger.debug("Get library item...");
         ItemModel item = getFutureResult("getLibraryItem");
         logger.debug("Got library item = {0}", item);

         // Only items whose type is exactly ovf can be imported; any other type ends the activity.
         if (!"ovf".equals(item.getType())) {
            logger.error("Library item {0} is not an OVF", importParams.getContentLibraryItem());

            Error error = new VapiErrorBuilder(InvalidArgument.class)
                       .append(MessageKeys.invalid_library_item)
                       .build();
            return finish(error);
         }

         this.libraryItemName = item.getName();

         AsyncCallbackFuture<LibraryModel> asyncCallback = new AsyncCallbackFuture<>();
         library.get(item.getLibraryId(), asyncCallback);
         registerFuture("getLibrary", asyncCallback);

         return PHASES.phaseGetLibraryResult(item);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error(cause, "Failed to get library item {0}", importParams.getContentLibraryItem());
         if (cause instanceof Error) {
            return finish(cause);
         } else {
            Error error = OvfUnexpectedErrorFactory.asVapiError(cause);
            return finish(error);
         }
      }
   }

   public Phase phaseGetLibraryResult(ItemModel item) {
      try {
         String itemId = item.getId();
         logger.debug("Get library item item {0}...", itemId);
         LibraryModel lib = getFutureResult("getLibrary");
         logger.debug("library of item {0}: {1}", itemId, lib);
         // Libraries optimized for remote publishing are rejected before any download session is
         // created.
         if (isOptimizedRemotePublishOn(lib)) {
            return finish(VapiErrorBuilder.build(com.vmware.vapi.std.errors.InvalidArgument.class, MessageKeys.instantiate_not_supported_for_library_optimized_for_remote_publish.getLocalizable()));
         }

         this.libraryName = lib.getName();
         this.libraryId = lib.getId();

         // First pass with shouldPrepareDisks false, so only the descriptor and other small files
         // are prepared; disks follow in a second pass once the lease is ready.
         return phaseCreateDownloadSessionForLibraryItem(itemId, false);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error(cause, "Failed to get library {0}", item.getLibraryId());
         if (cause instanceof Error) {
            return finish(cause);
         } else {
            Error error = OvfUnexpectedErrorFactory.asVapiError(cause);
            return finish(error);
         }
      }
   }

   /**
    * A missing optimization info or a null flag counts as off.
    */
   private boolean isOptimizedRemotePublishOn(LibraryModel lib) {
      if (lib.getOptimizationInfo() != null && Boolean.TRUE.equals(lib.getOptimizationInfo().getOptimizeRemotePublishing())) {
         return true;
      }
      return false;
   }

   /**
    * Called twice per library import, with false for metadata and with true after the lease is
    * ready; each call opens a new download session with a fresh client token and overwrites
    * downloadSessionId.
    */
   public Phase phaseCreateDownloadSessionForLibraryItem(String itemId, boolean shouldPrepareDisks) {
      logger.debug("Requesting contents of library item {0}...", itemId);

      DownloadSessionModel downloadSessionSpec = new DownloadSessionModel();
      downloadSessionSpec.setLibraryItemId(itemId);
      AsyncCallbackFuture<String> asyncCallback = new AsyncCallbackFuture<>();
      downloadSession.create(ActivityUtils.newClientToken(), downloadSessionSpec, asyncCallback);
      registerFuture("createDownloadSession", asyncCallback);

      return PHASES.phaseCreateDownloadSessionResult(itemId, shouldPrepareDisks);
   }

   public Phase phaseCreateDownloadSessionResult(String libraryItemId, boolean shouldPrepareDisks) {
      logger.debug("Getting download session ID for library item ID: {0}", libraryItemId);
      try {
         // Failure ends the activity; on the second pass finish also fails the task, which
         // releases the transfer and download sessions and completes the lease with the fault.
         downloadSessionId = getFutureResult("createDownloadSession");
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error(cause, "Failed to create download session for library item {0}", libraryItemId);
         if (cause instanceof Error) {
            return finish(cause);
         } else {
            Error error = OvfUnexpectedErrorFactory.asVapiError(cause);
            return finish(error);
         }
      }

      AsyncCallbackFuture<List<FileTypes.Info>> asyncCallback = new AsyncCallbackFuture<>();
      downloadSessionFile.list(downloadSessionId, asyncCallback);
      registerFuture("getLibraryItemSessionFiles", asyncCallback);

      return PHASES.phaseGetLibraryItemSessionFilesResult(shouldPrepareDisks);
   }

   /**
    * Requests preparation of each file this pass needs. Example with vm.ovf, vm.mf and vm-1.vmdk:
    * the first pass prepares vm.ovf and vm.mf, the second all three; .iso files count as disks as
    * well.
    */
   public Phase phaseGetLibraryItemSessionFilesResult(boolean shouldPrepareDisks) {
      logger.debug("Getting library item session file infos");
      List<FileTypes.Info> fileInfos;

      try {
         fileInfos = getFutureResult("getLibraryItemSessionFiles");
      } catch(ExecutionException executionException) {
         Throwable cause = executionException.getCause();
         logger.error(cause, "Failed to get library item session files for download session {0}", downloadSessionId);
         if(cause instanceof com.vmware.vapi.std.errors.Error) {
            return finish(cause);
         } else {
            Error error = OvfUnexpectedErrorFactory.asVapiError(cause);
            return finish(error);
         }
      }
      assert(fileInfos != null);

      for (FileTypes.Info fileInfo : fileInfos) {
         if (shouldPrepareDisks || !isDiskFile(fileInfo.getName())) {
            AsyncCallbackFuture<FileTypes.Info> asyncCallback = new AsyncCallbackFuture<>();
            downloadSessionFile.prepare(downloadSessionId, fileInfo.getName(), FileTypes.EndpointType.HTTPS, asyncCallback);
            registerFuture("prepareLibraryItemSessionFile:" + fileInfo.getName(), asyncCallback);
         }
      }

      return PHASES.phasePrepareLibraryItemSessionFilesResult(shouldPrepareDisks);
   }

   public Phase phasePrepareLibraryItemSessionFilesResult(boolean shouldPrepareDisks) {
      preparedFileList = new ArrayList<>();

      // Reads every completed future, and the first failed prepare call ends the activity. The
      // list collected here is replaced by the fresh listing fetched next.
      for (String fileName : getCompletedFutures()) {
         try {
            preparedFileList.add(this.<FileTypes.Info>getFutureResult(fileName));
         } catch(ExecutionException executionException) {
            Throwable cause = executionException.getCause();
            logger.error(cause, "Failed to prepare library item session file (key:{0}) for download session {1}", fileName, downloadSessionId);
            if(cause instanceof com.vmware.vapi.std.errors.Error) {
               return finish(cause);
            } else {
               Error error = OvfUnexpectedErrorFactory.asVapiError(cause);
               return finish(error);
            }
         }
      }

      return listPreparedFiles(shouldPrepareDisks);
   }

   /**
    * Lists the session files again so their prepare status can be polled.
    */
   private Phase listPreparedFiles(boolean shouldPrepareDisks) {
      AsyncCallbackFuture<List<FileTypes.Info>> asyncCallback = new AsyncCallbackFuture<>();
      downloadSessionFile.list(downloadSessionId, asyncCallback);
      registerFuture("getLibraryItemSessionFiles", asyncCallback);

      return PHASES.phaseMonitorLibraryItemPreparedFiles(shouldPrepareDisks);
   }

   public Phase phaseMonitorLibraryItemPreparedFiles(boolean shouldPrepareDisks) {
      logger.debug("Getting library item session files for download session {0}", downloadSessionId);

      try {
         preparedFileList = getFutureResult("getLibraryItemSessionFiles");
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error(cause, "Failed to get library item session files for download session {0}", downloadSessionId);
         if (cause instanceof com.vmware.vapi.std.errors.Error) {
            return finish(cause);
         } else {
            Error error = OvfUnexpectedErrorFactory.asVapiError(cause);
            return finish(error);
         }
      }
      assert (preparedFileList != null);

      // Each file must be PREPARED, or be a disk this pass skips. ERROR ends the activity with the
      // library's message; any other status stops the scan, renews the session and lease, and
      // lists again after 5 seconds.
      for (FileTypes.Info file : preparedFileList) {
         if (FileTypes.PrepareStatus.PREPARED == file.getStatus() || (!shouldPrepareDisks && isDiskFile(file.getName()))) { continue; }
         else if (FileTypes.PrepareStatus.ERROR == file.getStatus()) {
            String detailError = (file.getErrorMessage() != null) ? file.getErrorMessage().getDefaultMessage() : "";
            logger.error("Failed to prepare library item session file {0} for download session {1} due to {2}", file.getName(), downloadSessionId, detailError);
            Error error = new VapiErrorBuilder(NotAllowedInCurrentState.class)
                  .append(MessageKeys.library_item_files_not_prepared, importParams.getContentLibraryItem(), file.getName(), detailError)
                  .build();
            return finish(error);
         }

         logger.debug("Renewing session lease as the file {0} is still preparing.", file.getName());

         renew();
         // Passing the recorded progress means only the 30 second rule can trigger a lease
         // refresh; before the lease exists this does nothing.
         refreshImportLease(importLeaseProgress);

         return listPreparedFiles(shouldPrepareDisks).delayInMs(5 * 1000); // 5 seconds
      }

      if(shouldPrepareDisks) {
         // Second pass only; storageInfos was filled in the first pass. The scheme of the first
         // URI of the first entry decides for all files: ds sources need target disk backings
         // first, anything else goes straight to a transfer session.
         String libraryItemRegion = storageInfos.values().iterator().next().getStorageUris().get(0).getScheme();

         // "ds" is the scheme of datastore storage URIs
         if ("ds".equals(libraryItemRegion)) {
            return getTargetDiskBackingInfo();
         } else {
            return configureTransferSession();
         }
      } else {
         // The first pass continues with storage info, which is needed for the descriptor step and
         // later as the source URIs of the disk transfer.
         return PHASES.phaseGetLibraryItemFilesStorageInfo();
      }
   }

   public Phase phaseGetLibraryItemFilesStorageInfo() {
      logger.debug("Requesting retrieval of library item files storage info...");

      String libraryItemId = importParams.getContentLibraryItem();
      AsyncCallbackFuture<List<StorageTypes.Info>> asyncCallback = new AsyncCallbackFuture<>();
      storage.list(libraryItemId, asyncCallback);
      registerFuture("getLibraryItemFilesStorageInfo", asyncCallback);
      logger.debug("Requested retrieval of files storage info from library item {0}", libraryItemId);

      return PHASES.phaseGetLibraryItemFilesStorageInfoResult();
   }

   public Phase phaseGetLibraryItemFilesStorageInfoResult() {

      try {
         logger.debug("Get library item files storage info...");
         List<StorageTypes.Info> storageInfoList = getFutureResult("getLibraryItemFilesStorageInfo");
         assert storageInfoList != null;

         // Indexed by file name; Maps.uniqueIndex keeps list order and throws
         // IllegalArgumentException when two entries share a name.
         storageInfos = Maps.uniqueIndex(storageInfoList,
               new Function<StorageTypes.Info, String>() {
                  @Override
                  public String apply(StorageTypes.Info from) {
                     return from.getName();
                  }
               });

         logger.debug("Got library item files storage info = {0}",
               storageInfoList);

      } catch (final ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error(cause,
               "Failed to get files storage info from library item {0}",
               importParams.getContentLibraryItem());
         if (cause instanceof com.vmware.vapi.std.errors.Error) {
            return finish(cause);
         }
         com.vmware.vapi.std.errors.Error error = OvfUnexpectedErrorFactory
               .asVapiError(cause);
         return finish(error);
      }

      logger.debug("Get ovf descriptor transfer URL of library item...");
      // The first prepared file whose name ends in .ovf supplies the descriptor URL; no such file,
      // or a null endpoint URI, ends the activity as an invalid item.
      URI descriptorUrl = getOvfDescriptorUrlForLibraryItem(preparedFileList);

      if (descriptorUrl == null) {
         logger.error("Failed to get descriptor URL for library item");
         com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(
               InvalidArgument.class).append(MessageKeys.invalid_library_item)
               .build();
         return finish(error);
      }

      logger.debug("descriptor URL for library item = {0}", descriptorUrl);

      // Reset for the descriptor download retries; the library session is published only here,
      // once item, library and storage info are known.
      retryCount = 0;
      // the import session starts with an empty file list
      List<OvfFileInfo> files = Collections.emptyList();
      createImportSession(files);
      return PHASES.phaseRetrieveOvfDescriptorFromUrl(descriptorUrl);
   }

   public Phase phaseRetrieveOvfDescriptorFromUrl(URI descriptorUrl) {
      logger.debug("Requesting retrieval of OVF descriptor from {0}...",
            descriptorUrl);
      // Plain HTTP GET of the prepared download URL; on this path the descriptor does not pass
      // through the transfer service.
      Future<String> future = httpUtil.getString(descriptorUrl);
      registerFuture("retrieveDescriptor", future);
      logger.debug("Requested retrieval of OVF descriptor from {0}",
            descriptorUrl);
      return PHASES.phaseGetOvfDescriptorFromUrlResult(descriptorUrl);
   }

   /**
    * Empty content sets a ResourceInaccessible error. A ServiceUnavailable failure retries the
    * download every 5 seconds up to getMaxRetries times; other vapi errors and unexpected causes
    * set the error state.
    */
   public Phase phaseGetOvfDescriptorFromUrlResult(URI descriptorUrl) {
      try {
         logger.debug("Get OVF descriptor");
         ovfDescriptor = getFutureResult("retrieveDescriptor");
         if (ovfDescriptor == null || ovfDescriptor.isEmpty()) {
            logger.error(
                  "The OVF descriptor turns out empty when downloading from {0}",
                  descriptorUrl);
            com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(
                  ResourceInaccessible.class).append(
                  MessageKeys.library_item_file_uri_inaccessible,
                  importParams.getContentLibraryItem(), descriptorUrl).build();
            setErrorState(error);
            return PHASES.phaseMonitorSession();
         }

         logger.debug("Got OVF descriptor");
         logger.trace(ovfDescriptor);
         return PHASES.phaseParseOvfDescriptor();
      } catch (final ExecutionException e) {
         final Throwable cause = e.getCause();
         logger.error("Failed to get OVF descriptor");
         if (cause instanceof ServiceUnavailable) {
            int maxRetries = getMaxRetries();
            if ((retryCount++) < maxRetries) {
               logger.debug(
                     "Retry ({0}/{1}) of retrieval of OVF descriptor phase",
                     retryCount, maxRetries);
               return PHASES.phaseRetrieveOvfDescriptorFromUrl(descriptorUrl)
                     .delayInMs(TimeUnit.SECONDS.toMillis(5));
            }
         } else if (cause instanceof com.vmware.vapi.std.errors.Error) {
            setErrorState((com.vmware.vapi.std.errors.Error) cause);
         } else {
            setErrorStateInternalServerError(cause);
         }
         return PHASES.phaseMonitorSession();
      }
   }

   /**
    * Pre-parse without message bundles, enough to read References and Strings; the full localized
    * parse happens in phaseParseDescriptorLocalized. Referenced files with a chunk size above zero
    * or with gzip compression are rejected before any auxiliary file is fetched.
    */
   public Phase phaseParseOvfDescriptor() {
      logger.debug("Parsing OVF descriptor...");

      String fileName = "descriptor.ovf";
      final OvfResult<EnvelopeElement> parseDescriptorResult = ovfManager
            .preParseDescriptor(ovfDescriptor, fileName,
                  importParams.getImportFlags());

      if (parseDescriptorResult.hasErrors()) {
         logger.debug("parseDescriptorResult.errors = {0}",
               parseDescriptorResult.getErrors());
         setErrorStateForOvfIssues(parseDescriptorResult.getErrors());
         return PHASES.phaseMonitorSession();
      }

      ovfEnvelope = parseDescriptorResult.getResult();
      logger.debug("Parsed OVF descriptor; envelope: {0}", ovfEnvelope);

      final EnvelopeElement.References refs = ovfEnvelope.getReferences();
      Collection<EnvelopeElement.References.FileElement> files = refs.getFiles();

      for (EnvelopeElement.References.FileElement file : files) {
         if (file.getChunkSize() > 0) {
            logger.error(
                  "Chunked disk is not supported: chunk size is specified for file {0}.",
                  file.getHref());

            com.vmware.vapi.std.errors.Error ovfError = new VapiErrorBuilder(
                  InvalidArgument.class).append(
                  MessageKeys.unsupported_ovf_parameter, "chunkSize",
                  file.getChunkSize()).build();
            setErrorState(ovfError);
            return PHASES.phaseMonitorSession();
         }
         if (file.gzipCompression()) {
            com.vmware.vapi.std.errors.Error ovfError = new VapiErrorBuilder(
                  InvalidArgument.class).append(
                  MessageKeys.unsupported_gzip_compression).build();
            setErrorState(ovfError);
            return PHASES.phaseMonitorSession();
         }
      }
      return PHASES.phaseCheckManifestCertificate();
   }

   /**
    * The manifest comes before the certificate because the signature is checked against manifest
    * content; each step is skipped when the file is not expected or was already obtained.
    */
   public Phase phaseCheckManifestCertificate() {
      if (shouldGetManifest() && manifestMap == null) {
         return PHASES.phaseGetManifest();
      } else if (shouldGetCertificate() && ovfCertificate == null) {
         return PHASES.phaseGetCertificate();
      }
      return getAuxiliaryFiles();
   }

   /**
    * Unlike shouldGetManifest, only the certificate push flag is passed.
    */
   private boolean shouldGetCertificate() {
      return transferUtil.shouldGetFile(isPush, pushCertificate, isPull,
            isSourceOva);
   }

   /**
    * For push, a manifest counts as wanted when either the manifest or the certificate was
    * requested, because validating a certificate needs manifest content.
    */
   private boolean shouldGetManifest() {
      return transferUtil.shouldGetFile(isPush, pushManifest
            || pushCertificate, isPull, isSourceOva);
   }

   public Phase phaseGetManifest() {

      // fetch the manifest only if its content is not known yet
      if (manifestContent == null) {

         TransferServiceUtil.FileContentState state = transferUtil.getFileContent(transferStates,
               ".mf", isSourceOva);
         // A missing or unfinished manifest transfer leads to another wait through the shared
         // retry counter.
         if (state != null && state.isDone()) {
            // Remember manifest content for further testing
            manifestFileName = state.getFileName();
            manifestContent = state.getContent();
         } else {
            // Retry if retry should be performed
            return retryManifestCertificateRefresh();
         }
      }
      return validateManifestContent();
   }

   /**
    * Shared by manifest and certificate waits. Requests a rate-limited refresh and re-enters
    * through phaseMonitorSession after 10 seconds, where IMPORT_OVF_TRANSFER with a parsed
    * envelope returns to phaseCheckManifestCertificate. Example for a non-OVA source: counts 0 to
    * 4 wait again, the sixth call sets a ServiceUnavailable error.
    */
   private Phase retryManifestCertificateRefresh() {
      int maxRetries = getMaxRetries();
      if ((manifestCertificateRetryCount++) < maxRetries) {
         logger.debug("Retry ({0}/{1}) of retrieval of manifest & certificate "
               + "phase", manifestCertificateRetryCount, maxRetries);
         refreshTransferState(false);
         return PHASES.phaseMonitorSession().delayInMs(
               TimeUnit.SECONDS.toMillis(10));
      }
      logger.error("Maximum manifest & certificate retrieval count reached.!");
      com.vmware.vapi.std.errors.Error ovfError = new VapiErrorBuilder(
            ServiceUnavailable.class).append(
            MessageKeys.transfer_failed_mf_cert_retrieval_timeout).build();
      setErrorState(ovfError);
      return PHASES.phaseMonitorSession();
   }

   /**
    * A null manifest means there is nothing to check, so the flow moves to the auxiliary files; a
    * parse failure becomes an InvalidArgument error.
    */
   private Phase validateManifestContent() {
      if (manifestContent == null) {
         // continue to auxiliary files
         return getAuxiliaryFiles();
      }
      try {
         manifestMap = ManifestParser.parseManifest(manifestContent);
      } catch (RuntimeException re) {
         com.vmware.vapi.std.errors.Error ovfError = new VapiErrorBuilder(
               InvalidArgument.class).append(MessageKeys.invalid_manifest_file,
               re.getMessage()).build();
         setErrorState(ovfError);
         return PHASES.phaseMonitorSession();
      }

      assert manifestMap != null;

      /*
       * An empty manifest skips the checksum validation and the cert check
       * and continues to get auxiliary files.
       */
      if (manifestMap.size() == 0) {
         logger.debug("Empty manifest file, skip cert check and continue to "
               + "get auxiliary files.");
         return getAuxiliaryFiles();
      }

      // Only the descriptor's own entry is checked here; disk checksums are checked when the
      // transfer completes and bundle checksums in phaseParseDescriptorLocalized. A null
      // descriptor file name skips the check, and the descriptor is hashed as
      // ovfDescriptor.getBytes(), that is in the platform default charset.
      String ovfFileName = transferUtil.getOvfDescriptorFileName(manifestMap);

      if (ovfFileName != null
            && !transferUtil.isChecksumValid(manifestMap, ovfFileName,
                  ovfDescriptor.getBytes())) {
         com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(
               InvalidArgument.class).append(
               MessageKeys.invalid_manifest_checksum_mismatch, ovfFileName)
               .build();
         setErrorState(error);
         return PHASES.phaseMonitorSession();
      }

      if (shouldGetCertificate()) {
         return PHASES.phaseGetCertificate();
      }
      return getAuxiliaryFiles();
   }

   /**
    * A finished .cert transfer is validated; otherwise the shared retry counter decides between
    * another wait and a timeout error.
    */
   public Phase phaseGetCertificate() {
      // check and validate cert if needed
      String certificate = null;
      TransferServiceUtil.FileContentState state = transferUtil.getFileContent(transferStates,
            ".cert", isSourceOva);
      if (state != null && state.isDone()) {
         certificate = state.getContent();
         return validateCertificateContent(certificate);
      } else {
         return retryManifestCertificateRefresh();
      }
   }

   private Phase validateCertificateContent(String certificate) {

      // A signature needs both manifest and certificate text; with either empty the import
      // continues without the certificate check.
      if (StringUtils.isEmpty(manifestContent)
            || StringUtils.isEmpty(certificate)) {
         logger.debug("No manifest or certificate is available, getting "
               + "auxiliary files...");
         return getAuxiliaryFiles();
      }

      String realManifestName = null;
      // The manifest base name goes into the auxiliary data and the certificate parse: vm.mf gives
      // vm, while the default descriptor.mf leaves it null.
      if (manifestFileName != null
            && !manifestFileName.equals("descriptor.mf")) {
         realManifestName = manifestFileName.substring(0,
               StringUtils.lastIndexOfIgnoreCase(manifestFileName, ".mf"));
      }

      // auxiliaryData is set before the certificate is parsed, so it carries both files even when
      // parsing or signature validation then fails.
      auxiliaryData = new OvfAuxiliaryDataImpl(realManifestName,
            manifestContent.getBytes(), certificate.getBytes());

      final OvfResult<OvfCertificate> certificateResult = OvfCertificate.parse(
            realManifestName, certificate.getBytes());
      if (certificateResult.getErrors().size() > 0) {
         Collection<OvfIssue> errors = certificateResult.getErrors();
         StringBuilder ovfError = new StringBuilder();
         for (OvfIssue issue : errors) {
            ovfError.append(issue.getLocalizedMessage()).append(";");
         }
         com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(
               InvalidArgument.class).append(MessageKeys.invalid_certificate_file,
               errors.toString()).build();
         setErrorState(error);
         return PHASES.phaseMonitorSession();
      }

      // A non-null ovfCertificate marks this step as done for phaseCheckManifestCertificate; the
      // signature is then validated over the raw manifest bytes.
      ovfCertificate = certificateResult.getResult();
      final OvfResult<Void> result = ovfCertificate
            .validateSignature(manifestContent.getBytes());

      if (result.getErrors().size() > 0) {
         com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(
               InvalidArgument.class).append(
               MessageKeys.invalid_certificate_manifest_checksum,
               result.getErrors().toString()).build();
         setErrorState(error);
         return PHASES.phaseMonitorSession();
      }

      return getAuxiliaryFiles();
   }

   private Phase getAuxiliaryFiles() {
      logger.debug("Requesting auxiliary files...");

      // Computed on every path, including library sources, because later phases look up bundle
      // hrefs and file refs in this map.
      externalMsgBundleFileRefs = getExternalMsgBundleRefMap(ovfEnvelope);
      logger.debug("external message bundles = {0}", externalMsgBundleFileRefs);

      // Library sources skip the transfer service: auxiliary files are fetched over HTTP from the
      // prepared files, located by the descriptor's base name.
      if (fromLibrary) {
         // shortcut to directly fetch files from library item URL
         assert preparedFileList != null;

         // get file URI of the descriptor from the library item file list
         URI descriptorUrl = getOvfDescriptorUrlForLibraryItem(preparedFileList);
         String baseName = getBaseNameFromDescriptorUrl(descriptorUrl);
         retryCount = 0;

         logger.debug("Requested auxiliary files from {0}", baseName);
         return PHASES.phaseRetrieveAuxiliaryFiles(baseName);
      }
      // Without bundles for the locale there is nothing more to transfer, so the localized parse
      // runs with no external strings.
      if (externalMsgBundleFileRefs.isEmpty()) {
         logger.debug("No message bundles");
         return PHASES.phaseParseDescriptorLocalized(null);
      }

      List<TransferItem> items = null;
      // Bundle items for an OVA come out of the archive; for OVF they are separate items, resolved
      // against the pull source when pulling.
      if (isSourceOva) {
         items = transferUtil.createTransferItemsForImportOva(
               externalMsgBundleFileRefs);
      } else {
         items = transferUtil.createTransferItemsForImport(
               externalMsgBundleFileRefs);
      }

      // Fails when a bundle href resolves to a different scheme, host or port than the pull
      // source.
      if (!resolveTransferItems(items)) {
         logger.error("Unable to resolve transfer items: {0}", items);
         com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(
               InvalidArgument.class).append(MessageKeys.invalid_pull_source)
               .build();
         setErrorState(error);
         return PHASES.phaseMonitorSession();
      }

      AsyncCallbackFuture<Void> asyncCallback = new AsyncCallbackFuture<>();
      transferService.addItems(transferSessionId, items, asyncCallback);

      registerFuture("transferSessionAddFiles", asyncCallback);

      logger.debug("Added auxiliary files to transfer session {0}",
            transferSessionId);
      // The next phase reads the addItems result and then waits for the bundles in
      // IMPORT_MSG_BUNDLES_TRANSFER.
      return PHASES.phaseRefreshTransferState();
   }

   /**
    * Null or empty collections are ignored; importSession must already exist.
    */
   private void addWarnings(Collection<OvfWarning> warnings) {
      if (CollectionUtils.isNotEmpty(warnings)) {
         importSession.getWarnings().addAll(warnings);
      }
   }

   private void addWarning(OvfWarning warning) {
      importSession.getWarnings().add(warning);
   }

   private void addInfos(Collection<OvfInfo> infos) {
      importSession.getInformation().addAll(infos);
   }

   /**
    * Maps each Strings element's fileRef id to its href in References, only for elements matching
    * the session locale and with a non-empty fileRef. Example: fileRef de-strings with href de.msg
    * gives {de-strings=de.msg}.
    */
   private Map<String, String> getExternalMsgBundleRefMap(
         EnvelopeElement envelope) {
      final String locale = getLocale();
      EnvelopeElement.References r = envelope.getReferences();
      Map<String, String> fileRefs = new HashMap<>();
      for (StringsElement se : envelope.getStrings()) {
         if (!se.matchLocale(locale)) {
            continue;
         }

         String fileRef = se.getFileRef();

         if (fileRef.isEmpty()) {
            continue;
         }
         fileRefs.put(fileRef, r.getFile(fileRef).getHref());
      }
      return fileRefs;
   }

   private String getBaseNameFromDescriptorUrl(URI descriptorUrl) {
      String urlBase = descriptorUrl.toString();
      urlBase = urlBase.substring(0, urlBase.length() - 4);
      int index = urlBase.lastIndexOf('/');
      String baseName;
      if (index == -1) {
         baseName = urlBase;
      } else {
         baseName = urlBase.substring(index + 1);
      }
      return baseName;
   }

   /**
    * Forces a state refresh so the bundle items' states are present, then moves to
    * IMPORT_MSG_BUNDLES_TRANSFER, where the monitor hands over to phaseRetrieveMessageBundles.
    */
   public Phase phaseRefreshTransferState() {
      try {
         logger.debug("Get result of adding auxiliary files to transfer...");
         getFutureResult("transferSessionAddFiles");
         logger.debug("Auxiliary files added to transfer");

         // refresh transfer state
         refreshTransferState(true);

         return PHASES
               .phaseUpdateSessionFileInfo(ImportSessionTypes.State.IMPORT_MSG_BUNDLES_TRANSFER);
      } catch (final ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error("Failed to configure transfer session");
         if (cause instanceof com.vmware.vapi.std.errors.Error) {
            setErrorState((com.vmware.vapi.std.errors.Error) cause);
         } else {
            setErrorStateInternalServerError(cause);
         }
         return PHASES.phaseMonitorSession();
      }
   }

   /**
    * Requests only the auxiliary files not already held and having a transfer URI; the two skip
    * flags tell the result phase which futures exist. Example: manifest already held and no .cert
    * file gives both flags true.
    */
   public Phase phaseRetrieveAuxiliaryFiles(String baseName) {
      logger.debug("Requesting auxiliary files from {0}...", baseName);

      boolean hasManifest;
      boolean hasCertificate;
      if (auxiliaryData != null) {
         hasManifest = auxiliaryData.hasManifest();
         hasCertificate = auxiliaryData.hasCertificate();
      } else {
         hasManifest = false;
         hasCertificate = false;
      }

      boolean skipManifest = true;
      boolean skipCertificate = true;

      for (Pair<String, String> auxFile : auxiliaryFiles) {
         String type = auxFile.getLeft();
         String ext = auxFile.getRight();

         // skip retrieving a manifest or certificate that is already available
         if (("manifest".equals(type) && hasManifest)
               || ("certificate".equals(type) && hasCertificate)) {
            continue;
         }

         URI transferUri = libraryItemUtil.getTransferUri(
               preparedFileList, baseName + ext);
         if (transferUri == null) {
            logger.debug("No transfer URI for {0}", baseName + ext);
            continue;
         }
         logger.debug("Retrieving OVF {0} from {1}", type, transferUri);

         Future<byte[]> future = httpUtil.getBytes(transferUri);
         registerFuture("retrieveAuxiliaryFile:" + type, future);

         if ("manifest".equals(type)) {
            skipManifest = false;
         } else if ("certificate".equals(type)) {
            skipCertificate = false;
         }
      }
      logger.debug("Requested auxiliary files from {0}", baseName);
      return PHASES.phaseGetAuxiliaryFilesResult(baseName, skipManifest,
            skipCertificate);
   }

   /**
    * Reads back only the registered futures. ResourceInaccessible counts as an absent optional
    * file, ServiceUnavailable marks a retry while the other file is still read, and any other
    * failure sets the error state.
    */
   public Phase phaseGetAuxiliaryFilesResult(
         final String baseName,
         final boolean skipManifest, final boolean skipCertificate) {

      logger.debug("Retrieving auxiliary files from {0}...", baseName);

      boolean retry = false;
      byte[] manifestBytes = null;
      byte[] certificateBytes = null;

      for (Pair<String, String> auxFile : auxiliaryFiles) {
         String type = auxFile.getLeft();
         if (("manifest".equals(type) && skipManifest) || ("certificate".equals(type)) && skipCertificate) {
            continue;
         }
         byte[] bytes;
         try {
            bytes = getFutureResult("retrieveAuxiliaryFile:" + type);
            if (bytes == null) {
               logger.debug("No content for auxiliary file {0}", type);
               continue;
            }
         } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            logger.debug("Retrieval of auxiliary file {0} failed", type);
            if (cause instanceof ResourceInaccessible) {
               // optional file
               continue;
            } else if (cause instanceof ServiceUnavailable) {
               retry = true;
               continue;
            } else {
               setErrorStateInternalServerError(cause);
               return PHASES.phaseMonitorSession();
            }
         }
         if ("manifest".equals(type)) {
            manifestBytes = bytes;
         } else if ("certificate".equals(type)) {
            certificateBytes = bytes;
         } else {
            logger.warn("Skipping unexpected auxiliary file type {0}", type);
         }
      }

      // An existing auxiliaryData is kept, so files read on an earlier path take precedence over
      // this pass.
      if (auxiliaryData == null) {
         auxiliaryData = new OvfAuxiliaryDataImpl(baseName, manifestBytes, certificateBytes);
      }

      logger.debug("Retrieved auxiliary files from {0}", baseName);

      // A retry repeats the whole request phase after 5 seconds; retryCount was reset in
      // getAuxiliaryFiles, so this path has its own getMaxRetries budget.
      if (retry) {
         final int maxRetries = getMaxRetries();
         if (retryCount++ < maxRetries) {
            logger.debug("Retry ({0}/{1}) of retrieval of auxiliary files phase", retryCount, maxRetries);
            return PHASES.phaseRetrieveAuxiliaryFiles(baseName).delayInMs(5000);
         }
         logger.debug("Failed to retrieve auxiliary files");
         final com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(ServiceUnavailable.class)
               .append(MessageKeys.auxiliary_files_retrieval_failed).build();
         setErrorState(error);
         return PHASES.phaseMonitorSession();
      }

      if (externalMsgBundleFileRefs.isEmpty()) {
         return PHASES.phaseParseDescriptorLocalized(null);
      }

      logger.debug("Requesting message bundles for {0}...", baseName);

      // Bundles are fetched by href from the prepared library files; an href without transfer URI
      // registers no future for that href.
      for (String href : externalMsgBundleFileRefs.values()) {
         URI transferUri = libraryItemUtil.getTransferUri(preparedFileList, href);
         if (transferUri == null) {
            logger.warn("No transfer URI for {0}", href);
            continue;
         }
         logger.debug("Retrieving message bundle {0} from {1}", href, transferUri);
         Future<byte[]> future = httpUtil.getBytes(transferUri);
         registerFuture("retrieveAuxiliaryFile:" + href, future);
      }

      logger.debug("Requested message bundles for {0}", baseName);

      return PHASES.phaseGetMessageBundleResults();
   }

   /**
    * Transfer-session path for bundles: only item states whose name is one of the bundle hrefs are
    * downloaded from their transfer URI, keyed by href so phaseGetMessageBundleResults reads them
    * with the same key.
    */
   public Phase phaseRetrieveMessageBundles() {
      if (isSourceOva) {
         return PHASES.phaseRetrieveMessageBundlesFromOva();
      }

      logger.debug("Requesting message bundles...");

      for (TransferItemState itemState : transferStates) {
         if (!externalMsgBundleFileRefs.values().contains(itemState.getName())) {
            continue;
         }
         URI uri = itemState.getTransferUri();
         logger.debug("Retrieving message bundle {0} from {1}", itemState.getName(), uri);
         Future<byte[]> future = httpUtil.getBytes(uri);
         registerFuture("retrieveAuxiliaryFile:" + itemState.getName(), future);
      }

      logger.debug("Requested message bundles");

      return PHASES.phaseGetMessageBundleResults();
   }

   /**
    * OVA bundles come from extracted content in the transfer states; while fewer than expected are
    * present the state is refreshed and the monitor comes back here after 5 seconds, since the
    * session stays in IMPORT_MSG_BUNDLES_TRANSFER.
    */
   public Phase phaseRetrieveMessageBundlesFromOva() {
      logger.debug("Requesting message bundles from OVA...");

      Map<String, byte[]> externalStringsMap = transferUtil.getMessageBundleContentFromOva(transferStates, externalMsgBundleFileRefs);
      if (externalStringsMap.size() < externalMsgBundleFileRefs.size()) {
         // If we don't have the message bundles, we need to refresh the transfer state to get them.
         refreshTransferState(true);
         return PHASES.phaseMonitorSession().delayInMs(5000);
      }

      return PHASES.phaseParseDescriptorLocalized(externalStringsMap);
   }

   /**
    * Builds fileRef to bytes from the futures keyed by href; an IllegalArgumentException is taken
    * as a mismatch between the bundle map and the registered futures and fails the session.
    */
   public Phase phaseGetMessageBundleResults() {
      try {
         logger.debug("Getting contents of message bundles...");

         Map<String, byte[]> externalStringsMap = new HashMap<>();
         for (Map.Entry<String, String> entry : externalMsgBundleFileRefs.entrySet()) {
            String href = entry.getValue();
            String fileRef = entry.getKey();

            byte[] bytes = getFutureResult("retrieveAuxiliaryFile:" + href);
            externalStringsMap.put(fileRef, bytes);
         }

         logger.debug("Got contents of message bundles");

         return PHASES.phaseParseDescriptorLocalized(externalStringsMap);
      } catch (IllegalArgumentException e) {
         logger.error("Mismatch between external message bundle map and transfer state");
         setErrorStateInternalServerError(e);
         return PHASES.phaseMonitorSession();
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error("Failed to retrieve message bundles");
         if (cause instanceof com.vmware.vapi.std.errors.Error) {
            setErrorState((com.vmware.vapi.std.errors.Error) cause);
         } else {
            setErrorStateInternalServerError(cause);
         }
         return PHASES.phaseMonitorSession();
      }
   }

   public Phase phaseParseDescriptorLocalized(Map<String, byte[]> externalStringsMap) {
      // Bundle checksums are checked only when both a non-empty manifest and bundles exist; every
      // failing file name is collected so one error lists them all, e.g. de.msg,fr.msg.
      if (manifestMap != null && manifestMap.size() > 0 &&
            externalStringsMap != null && externalStringsMap.size() > 0) {
         logger.debug("Validating external resource bundle checksums.");
         List<String> invalidFileNames = new ArrayList<>();
         for (String msgBundleKey : externalStringsMap.keySet()) {
            String msgFileName = externalMsgBundleFileRefs.get(msgBundleKey);
            logger.debug("checking manifest for msg file name: {0}", msgFileName);
            if (!transferUtil.isChecksumValid(manifestMap, msgFileName, externalStringsMap.get(msgBundleKey))) {
               invalidFileNames.add(msgFileName);
            }
         }

         if (invalidFileNames.size() > 0) {
            final String fileNames = StringUtils.join(invalidFileNames.toArray(), ",");
            logger.debug("The checksums are invalid for the following files: {0}", fileNames);

            final com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(InvalidArgument.class)
                  .append(MessageKeys.invalid_manifest_checksum_mismatch, fileNames)
                  .build();

            setErrorState(error);
            return PHASES.phaseMonitorSession();
         }
      }

      logger.debug("Parsing localized descriptor");

      final String locale = getLocale();

      // Builds the bundle for the session locale from the envelope and the external strings, null
      // when there are none, then reparses the descriptor with it; warnings accumulate on the
      // session and errors stop the flow.
      OvfResult<MsgBundle> msgBundleResult = ovfManager.createMessageBundle(
            ovfEnvelope,
            externalStringsMap,
            locale);
      if (!addOvfResultToSession(msgBundleResult, "msgBundleResult")) {
         return PHASES.phaseMonitorSession();
      }

      final String fileName = "descriptor.ovf";
      OvfResult<EnvelopeElement> parseDescriptorResult = ovfManager.parseDescriptor(
            ovfDescriptor,
            fileName,
            importParams.getImportFlags(),
            msgBundleResult.getResult());
      if (!addOvfResultToSession(parseDescriptorResult, "parseDescriptorResult")) {
         return PHASES.phaseMonitorSession();
      }

      ovfEnvelope = parseDescriptorResult.getResult();
      logger.debug("localized envelope = {0}", ovfEnvelope);

      logger.debug("Requesting prefetching of hardware config...");
      // Hardware config prefetch is submitted here with the same client token used in
      // createImportSession.
      PrefetchForTargetActivity prefetchHardwareConfig = new PrefetchForTargetActivity(hardwareConfigToken, targetInfo);
      Future<?> prefetchFuture = executor.submit(prefetchHardwareConfig);
      registerFuture("prefetchHardwareConfig", prefetchFuture);
      logger.debug("Requested prefetching of hardware config");

      return PHASES.phaseInitiateValidateTarget();
   }

   /**
    * A fresh context and result per run, so results from an earlier run are never merged in.
    */
   public Phase phaseInitiateValidateTarget() {
      validateTargetContext = new OvfValidateContextImpl(ovfEnvelope, targetInfo, auxiliaryData);
      validateTargetResult = new OvfValidateResult();
      return validateTarget(0);
   }

   /**
    * Runs the handlers from configHandlerIndex. Futures already done are consumed inline; the
    * first pending one is registered and the phase ends, and phaseValidateTargetGetResult resumes
    * at the next index. Example with three handlers where the second is slow: handler 0 inline,
    * handler 1 awaited, then this method restarts at index 2.
    */
   private Phase validateTarget(int configHandlerIndex) {
      logger.debug("Validating target with config handlers");

      List<ConfigHandler> cfgHandlers = configHandlers.getAllConfigHandlers();

      for (; configHandlerIndex < cfgHandlers.size(); configHandlerIndex++) {

         ConfigHandler handler = cfgHandlers.get(configHandlerIndex);

         logger.debug("Validating target with {0}...", handler.getClass().getSimpleName());

         Future<OvfValidateResult> validateFuture = handler.validateTarget(validateTargetContext);
         if (!validateFuture.isDone()) {
            logger.debug("Validation of target {0} was not immediate", handler);
            registerFuture("validateTarget", validateFuture);
            return PHASES.phaseValidateTargetGetResult(configHandlerIndex);
         }

         logger.debug("Validated target with {0}", handler.getClass().getSimpleName());

         OvfValidateResult currentResult;
         try {
            currentResult = validateFuture.get();
         } catch (InterruptedException e) {
            logger.error(e, "{0} failed (interrupted)", handler.getClass().getSimpleName());
            setErrorStateInternalServerError(e);
            return PHASES.phaseMonitorSession();
         } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            logger.error(cause, "{0} failed", handler.getClass().getSimpleName());
            if (cause instanceof com.vmware.vapi.std.errors.Error) {
               setErrorState((com.vmware.vapi.std.errors.Error) cause);
            } else {
               setErrorStateInternalServerError(cause);
            }
            return PHASES.phaseMonitorSession();
         }

         logger.debug("Validation with {0} gave {1}", handler.getClass().getSimpleName(), currentResult);

         validateTargetResult.addResult(currentResult);

      }

      return finishValidateTarget();
   }

   /**
    * The handler list is fetched again and indexed by the saved position, so its order must stay
    * the same between the two phases.
    */
   public Phase phaseValidateTargetGetResult(int configHandlerIndex) {
      logger.debug("Getting validate target result");

      List<ConfigHandler> cfgHandlers = configHandlers.getAllConfigHandlers();

      ConfigHandler handler = cfgHandlers.get(configHandlerIndex);

      logger.debug("Get result of validation with {0}...", handler.getClass().getSimpleName());

      OvfValidateResult currentResult;
      try {
         currentResult = getFutureResult("validateTarget");
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error("{0} failed", handler.getClass().getSimpleName());
         if (cause instanceof com.vmware.vapi.std.errors.Error) {
            setErrorState((com.vmware.vapi.std.errors.Error) cause);
         } else {
            setErrorStateInternalServerError(cause);
         }
         return PHASES.phaseMonitorSession();
      }

      validateTargetResult.addResult(currentResult);

      logger.debug("Got result of validation with {0}: {1}", handler.getClass().getSimpleName(), currentResult);

      return validateTarget(configHandlerIndex + 1);
   }

   /**
    * Errors fail the session; warnings and infos are added. On success the session waits for
    * parameters, and the metadata transfer and download sessions are released since their content
    * is now in memory; disks later use new sessions.
    */
   private Phase finishValidateTarget() {
      if (validateTargetResult.hasErrors()) {
         Collection<OvfError> errors = validateTargetResult.getErrors();
         logger.error("Validate target errors = {0}", errors);
         assert OvfMessage.Category.VALIDATION.equals(errors.iterator().next().getCategory())
               : "Invalid ovf error category value.";
         setErrorStateForParseErrors(errors);
         return PHASES.phaseMonitorSession();
      }

      if (validateTargetResult.hasWarnings()) {
         Collection<OvfWarning> warnings = validateTargetResult.getWarnings();
         logger.debug("Validate target warnings = {0}", warnings);
         assert OvfMessage.Category.VALIDATION.equals(warnings.iterator().next().getCategory())
               : "Invalid ovf error category value.";
         addWarnings(warnings);
      }

      if (validateTargetResult.hasInfos()) {
         Collection<OvfInfo> infos = validateTargetResult.getInfos();
         logger.debug("Validate target infos = {0}", infos);
         addInfos(infos);
      }

      renew();

      setState(ImportSessionTypes.State.IMPORT_SELECTING_OVF_PARAMS);

      logger.debug("Finish validating target, release transfer session and download session...");
      releaseTransferSession();
      releaseDownloadSession();

      return PHASES.phaseMonitorSession();
   }

   /**
    * Sets the state first, so updateSessionFileInfo sees it when deciding whether push file infos
    * apply. When disk items exist, copy progress starts at zero so the monitor averages it with
    * transfer progress.
    */
   public Phase phaseUpdateSessionFileInfo(final ImportSessionTypes.State state) {
      try {
         logger.debug("Updating session file info...");
         setState(state);
         updateSessionFileInfo();
         renew();
         logger.debug("Updated session file info");
         if (CollectionUtils.isEmpty(diskItems)) {
            return PHASES.phaseMonitorSession();
         }

         copyDiskProgress = 0;
         return PHASES.phaseCopyDisks();
      } catch (Exception e) {
         logger.error("Update of session file info failed with unexpected error");
         setErrorStateInternalServerError(e);
         return PHASES.phaseMonitorSession();
      }
   }

   /**
    * Issues one copy per disk item from its source to its destination file, keyed by the item's
    * source id; the futures yield the copy task references.
    */
   @SneakyThrows
   public Phase phaseCopyDisks() {
      try {
         try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
            FileManager fileMgr = vcHandle.getSvc().getServiceStubFactory().getFileManager();
            for (DiskItem diskItem : diskItems) {
               logger.debug("Requesting copy disk task for {0}...", diskItem.getSourceId());
               BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();
               fileMgr.copy(diskItem.getSourceFile().getDatacenterRef(), diskItem.getSourceFile().getPath(),
                     diskItem.getDestFile().getDatacenterRef(), diskItem.getDestFile().getPath(),
                     true, FileManager.FileType.VirtualDisk.name(), future);
               registerFuture("copyDisk_" + diskItem.getSourceId(), future);
               logger.debug("Requested copy disk task for {0}...", diskItem.getSourceId());
            }
         }

         return PHASES.phaseGetCopyVirtualDiskTasks();
      } catch (Throwable thrown) {
         // rethrows checked exceptions without declaring them
         throw thrown;
      }
   }

   /**
    * Collects the task references in disk order; any failure sets the error state, and monitoring
    * continues either way.
    */
   public Phase phaseGetCopyVirtualDiskTasks() {
      try {
         logger.debug("Getting copy disk tasks...");
         diskTaskRefs = new ArrayList<>();
         for (DiskItem diskItem : diskItems) {
            ManagedObjectReference taskRef = getFutureResult("copyDisk_" + diskItem.getSourceId());
            diskTaskRefs.add(taskRef);
         }
         logger.debug("Got copy disk tasks: {0}", diskTaskRefs);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error("Failed to copy disk.");
         if (cause instanceof com.vmware.vapi.std.errors.Error) {
            setErrorState((com.vmware.vapi.std.errors.Error) cause);
         } else {
            setErrorStateInternalServerError(cause);
         }
      }

      return PHASES.phaseMonitorSession();
   }

   /**
    * Hub phase: consumes pending transfer states, then checks expiry, deletion and cancellation in
    * that order before acting on the state. Each path ends by finishing, switching to another
    * phase or rescheduling itself with a delay from getMonitorDelayMillis.
    */
   public Phase phaseMonitorSession() {
      logger.debug("Monitoring session: {0}", getEntityId());
      try {
         updateSessionFileInfo();
      } catch (Exception e) {
         //capture some very unlikely, however possible cases
         logger.error("Update of session file info failed with unexpected error", new Object[] {});
         setErrorStateInternalServerError(e);
      }
      ImportSessionTypes.State state = importSession.getState();
      logger.debug("Session is in state {0}", state);
      // Expiry, deletion and cancellation each end the activity; a session already completed or
      // failed is left as is, otherwise it is failed with Timedout or cancelled.
      if (isExpired()) {
         logger.debug("OVF import session {0} has expired", getEntityId());
         if (!isDone()) {
            failTask(new Timedout());
         }
         return finish();
      }
      if (deleteRequested) {
         logger.debug("Deletion of OVF import session {0} requested, terminating session..", getEntityId());
         if (!isDone()) {
            cancelTask();
         }
         return finish();
      }
      if (isCanceled()) {
         logger.debug("Cancelation of OVF import session {0} requested, terminating session..", getEntityId());
         if (!isDone()) {
            cancelTask();
         }
         return finish();
      }
      int monitorDelayMillis = getMonitorDelayMillis();
      switch (state.getEnumValue()) {
         case IMPORT_OVF_TRANSFER:
            // IMPORT_FILE_TRANSFER is the state where we'll get the OVF descriptor file
            // let's check if it's available
            // if it is, parsing and the manifest and certificate checks follow in their own phases
            if (ovfDescriptor == null) {
               // Read from the latest transfer states; stays null until the descriptor target is
               // done and has content.
               ovfDescriptor = getOvfDescriptor();
            }
            //if we still lack what we need after the maximum number of retries we fail this phase
            if (ovfDescriptor != null && ovfEnvelope == null){
               return PHASES.phaseParseOvfDescriptor();
            } else if (ovfEnvelope != null && (manifestMap == null || ovfCertificate == null)){
               return PHASES.phaseCheckManifestCertificate();
            } else {
               // Neither parsing nor manifest work can go ahead. Refreshes and retries every 5
               // seconds up to getMaxRetries times, then sets an error telling whether the
               // descriptor itself or only manifest or certificate was missing.
               int maxRetries = getMaxRetries();
               if (retryCount++ < maxRetries) {
                  logger.debug("Retry ({0}/{1}) of retrieval of OVF descriptor phase",
                        new Object[]{retryCount, maxRetries});
                  refreshTransferState(false);
                  return PHASES.phaseMonitorSession().delayInMs(5000l);
               } else {
                  logger.error("Transfer failed, couldn't transfer OVF descriptor, or manifest, or cert.",new Object[]{});
                  com.vmware.vapi.std.errors.Error ovfError = null;
                  if (ovfDescriptor == null) {
                     ovfError = new VapiErrorBuilder(ServiceUnavailable.class)
                           .append(MessageKeys.transfer_failed_ovf_unavailable, new Object[0])
                           .build();
                  } else {
                     ovfError = new VapiErrorBuilder(ServiceUnavailable.class)
                           .append(MessageKeys.transfer_failed, new Object[]{""})
                           .build();
                  }
                  this.setErrorState(ovfError);
               }
            }
            break;
         case IMPORT_MSG_BUNDLES_TRANSFER:
            return PHASES.phaseRetrieveMessageBundles();
         case IMPORT_SELECTING_OVF_PARAMS:
            // once the instantiation parameters are in, the vApp tree can be created
            if (this.instantiationParams != null) {
               return createVAppTree();
            }
            break;
         case IMPORT_FILE_TRANSFER:
         case IMPORT_FILE_UPLOADING:
         case IMPORT_FILE_POSTPROCESSING:
            // A one-element array so the flag can be set inside the try block; it stays true when
            // there is no transfer session or state.
            final boolean[] allDoneRef = {true};
            final int progress;
            // Without a transfer session or states, for example after releaseTransferSession,
            // transfer progress is -1.
            if (this.transferSessionId != null && !transferStates.isEmpty()) {
               // think that we won't ever get an error while getting transfer session progress, but let's log
               try {
                  int targetTransferProgress = transferUtil.getTargetTransferProgress(transferStates);
                  // The sign carries completion: a positive value means every target is done and
                  // the magnitude is the percentage, so -45 reads as 45 percent and unfinished.
                  allDoneRef[0] = targetTransferProgress > 0;
                  progress = Math.abs(targetTransferProgress);
               } catch (Exception e) {
                  logger.error("Failed to get target transfer progress", new Object[] {});
                  setErrorStateInternalServerError(e);
                  return PHASES.phaseMonitorSession().delayInMs(monitorDelayMillis);
               }
            } else {
               progress = -1; //no progress yet
            }
            updateCopyDiskTaskProgress();
            final int progressReport;
            // Combines both progress sources: transfer 60 with copy 80 reports 70, either alone
            // reports itself, and with neither 100 is reported so the import can move on.
            if (progress >= 0 && copyDiskProgress >= 0) {
               progressReport = (progress + copyDiskProgress) / 2;
            } else if (progress >= 0) {
               progressReport = progress;
            } else if (copyDiskProgress >= 0) {
               progressReport = copyDiskProgress;
            } else {
               progressReport = 100;
            }
            this.setProgress(progressReport);
            logger.debug("Import progress: {0} (Transfer progress: {1} Copy disk progress: {2})", progressReport, progress, copyDiskProgress);
            // Completion needs 100 and every transfer target done. Disk checksums are then
            // compared with the manifest; a mismatch fails the session, otherwise the transfer
            // session is released and the lease completed.
            if (progressReport == 100 && allDoneRef[0]) {
               this.setState(ImportSessionTypes.State.IMPORT_INSTANTIATING);
               if (this.manifestMap != null && this.manifestMap.size() > 0) {
                  List<String> mismatchFileNameList = transferUtil.findDiskChecksumMismatchFileNames(transferStates, this.manifestMap, isSourceOva);
                  if (mismatchFileNameList.size() > 0) {
                     String fileNames = StringUtils.join(mismatchFileNameList, ",");
                     com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(InvalidArgument.class)
                           .append(MessageKeys.invalid_manifest_checksum_mismatch,
                                 new Object[]{fileNames}).build();
                     this.setErrorState(error);
                     return PHASES.phaseMonitorSession();
                  }
               }
               releaseTransferSession();
               return completeImportLease();
            }

            // Still running: report progress to the lease and request rate-limited transfer and
            // copy task refreshes, which the next pass consumes.
            refreshImportLease(progressReport);

            // request transfer state refresh
            refreshTransferState(false);

            // request copy disk task info refresh
            refreshCopyDiskTaskState(false);

            break;
         default:
            //NOOP
      }
      logger.debug("Done monitor session phase, rerunning in {0} ms", monitorDelayMillis);
      return PHASES.phaseMonitorSession().delayInMs(monitorDelayMillis);
   }

   /**
    * Delay before the next monitor pass by state: 500 ms while files or bundles transfer, 1 s
    * while waiting for parameters, 60 s while instantiating or vanilla. Other states use 1 s
    * within 10 s of startedDisksAtTimestamp and 5 s otherwise; with that timestamp still zero the
    * result is 5 s.
    */
   private int getMonitorDelayMillis() {
      final ImportSessionTypes.State.Values importSessionState = importSession.getState().getEnumValue();
      switch(importSessionState) {
         case IMPORT_FILE_TRANSFER:
         case IMPORT_MSG_BUNDLES_TRANSFER:
            return 500;
         case IMPORT_SELECTING_OVF_PARAMS:
            return 1000;
         case IMPORT_INSTANTIATING:
         case IMPORT_VANILLA_SESSION:
            return 60000;
      }

      final long now = System.currentTimeMillis();
      if (now - startedDisksAtTimestamp < 10000) {
         return 1000;
      } else {
         return 5000;
      }
   }

   /**
    * Returns the descriptor text once its transfer target is done. For OVA sources the first
    * SOURCE_OVA item decides: its first target named *.ovf is returned when done, else null. For
    * OVF the first OVF item's first target must be done and have content.
    */
   private String getOvfDescriptor() {
      for (TransferItemState itemState : transferStates) {
         ItemType type = itemState.getType();
         if (this.isSourceOva && ItemType.SOURCE_OVA.equals(type)) {
            List<TransferEndpointState> targetEndpointStates = itemState.getTargetEndpointStates();
            for (TransferEndpointState state : targetEndpointStates) {
               String fileName = state.getName();
               if (!StringUtils.endsWithIgnoreCase(fileName, ".ovf")) {
                  continue;
               }
               if (TransferStatus.DONE.equals(state.getStatus())) {
                  return state.getContent();
               }
               break;
            }
            logger.debug("OVF descriptor content of OVA ({0}) is not ready yet.", itemState.getName());
            return null;
         }

         if (!ItemType.OVF.equals(type)) {
            continue;
         }
         if (itemState.getTargets().isEmpty()) {
            logger.warn("No target for OVF descriptor transfer item in session {0}", getEntityId());
            return null;
         }
         TransferEndpointState ovfTargetState = itemState.getTargets().get(0);

         if (!TransferStatus.DONE.equals(ovfTargetState.getStatus())) {
            logger.debug("OVF descriptor not available yet for session {0}", getEntityId());
            return null;
         }
         if (ovfTargetState.getContent() == null) {
            logger.warn("OVF descriptor is available but empty for session {0}", getEntityId());
            return null;
         }
         logger.debug("OVF descriptor available for session {0}", getEntityId());
         return ovfTargetState.getContent();
      }
      logger.warn("No OVF descriptor transfer item for session {0}", getEntityIdAsUri());
      return null;
   }

   private void updateSessionFileInfo() {
      updateSessionFileInfo(null /*preRetrievedResult*/);
   }

   /**
    * @param preRetrievedResult transfer states retrieved before the activity was suspended; if null, the
    * transfer states are read from the registered future when a refresh was requested.
    */
   private void updateSessionFileInfo(List<TransferItemState> preRetrievedResult) {
      // Without a pending refresh and without states passed in there is nothing new to consume.
      if (!refreshingTransferState && preRetrievedResult == null) {
         return;
      }
      // The flag is cleared before reading, so a failed read does not leave it set; the callback
      // path passes states in and leaves the flag alone.
      if (refreshingTransferState && preRetrievedResult == null) {
         logger.trace("Session {0}: set refreshingTransferState to false.", getEntityId());
         refreshingTransferState = false;
      }
      List<TransferItemState> newTransferStates;
      try {
         if (preRetrievedResult == null) {
            logger.debug("Getting transfer states...");
            //reThrow the error that could happen when we retrieving the future,
            //i.e. when task failed
            newTransferStates = this.<List<TransferItemState>> getFutureResult("getTransferItemStates");
            logger.debug("Got transfer states: {0}", newTransferStates);
         } else {
            logger.debug("Use pre-retrieved transfer states: {0}", preRetrievedResult);
            newTransferStates = preRetrievedResult;
         }
         // Queued transfers, the first states or any progress renew the expiry clock, so a slow
         // but moving transfer does not expire.
         boolean isQueuing = transferUtil.isQueuing(newTransferStates);
         if (isQueuing || transferStates == null || transferUtil.hasProgress(transferStates, newTransferStates)) {
            if (isQueuing) {
               logger.debug("Transfer is in queuing for execution for transfer session {0}, renewing import session {1}...",
                     transferSessionId, getEntityId());
            } else {
               logger.debug("Transfer state activity detected for transfer session {0}, renewing import session {1}...",
                     transferSessionId, getEntityId());
            }
            renew();
         }
         transferStates = newTransferStates;
         logger.debug("transferStates = {0}", transferStates);
         // A transfer error fails the session with the transfer's own message.
         if (transferUtil.isTransferError(transferStates)) {
            com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(ServiceUnavailable.class)
                  .append(MessageKeys.transfer_failed,
                        new Object[]{transferUtil.getTransferErrorMessage(transferStates)}).build();
            transferUtil.logTransferError(transferStates);
            setErrorState(error);
            return;
         }
         // Only push sessions publish file infos, and only while files still move or parameters
         // are awaited; other sessions keep their list.
         if (!ImportSessionTypes.SourceType.PUSH_SOURCE.equals(importParams
               .getSourceType())) {
            return;
         }

         if (ImportSessionTypes.State.IMPORT_SELECTING_OVF_PARAMS.equals(importSession.getState()) ||
               ImportSessionTypes.State.IMPORT_FILE_TRANSFER.equals(importSession.getState()) ||
               ImportSessionTypes.State.IMPORT_MSG_BUNDLES_TRANSFER.equals(importSession.getState())) {
            List<OvfFileInfo> ovfFileInfo = transferUtil
                  .getOvfFileInfoForImport(transferStates,
                        this.externalMsgBundleFileRefs, this.isSourceOva);
            importSession.setFiles(ovfFileInfo);
         }
      } catch (ExecutionException e) {
         Throwable t = e.getCause();
         logger.error("Failed to get transfer state", new Object[]{});
         if (t instanceof com.vmware.vapi.std.errors.Error) {
            this.setErrorState((com.vmware.vapi.std.errors.Error) t);
         } else {
            this.setErrorStateInternalServerError(t);
         }
      }
   }

   private void updateCopyDiskTaskProgress() {
      // Progress is recomputed only after refreshCopyDiskTaskState registered new task info
      // futures; otherwise the last value stays.
      if (!refreshedCopyDiskTaskState) {
         return;
      }
      refreshedCopyDiskTaskState = false;
      copyDiskProgress = getCopyDiskTaskProgress();
   }

   /**
    * @return average copy disk task progress for all disks, or -1 if there are no copy disk tasks.
    */
   private int getCopyDiskTaskProgress() {
      // Averages task progress with queued counting 0, running its reported percent (0 when null)
      // and success 100. Example: two tasks, one running at 40 and one succeeded, give (40 + 100)
      // / 2 = 70. Having tasks at all renews the expiry clock.
      if (CollectionUtils.isEmpty(diskTaskRefs)) {
         return -1;
      }
      int averageProgress = 0;
      logger.debug("Copy disk task(s) detected, renewing import session..", new Object[] {});
      renew();
      try {
         for (ManagedObjectReference taskRef : diskTaskRefs) {
            final String propId = "copyDiskTaskInfo_" + taskRef.getValue();
            TaskInfo taskInfo = this.<TaskInfo> getFutureResult(propId);
            TaskInfo.State state = taskInfo.getState();
            switch (state) {
               case queued:
                  logger.debug("Copy disk task {0} is queued.", new Object[] {taskRef.getValue()});
                  continue; // skip the unexpected state handling below
               case running:
                  logger.debug("Copy disk task {0} is running.", new Object[] {taskRef.getValue()});
                  final Integer progress = taskInfo.getProgress();
                  averageProgress += progress == null ? 0 : progress;
                  continue; // skip the unexpected state handling below
               case success:
                  logger.debug("Copy disk task {0} succeeded.", new Object[] {taskRef.getValue()});
                  averageProgress += 100;
                  continue; // skip the unexpected state handling below
               case error:
                  final Exception e = taskInfo.getError();
                  logger.error("Copy disk task {0} failed.", new Object[] {taskRef.getValue()});
                  com.vmware.vapi.std.errors.Error error = OvfUnexpectedErrorFactory.asVapiError(e);
                  setErrorState(error);
                  // falls through
               default:
                  logger.error("Unexpected state for copy disk task: {0}", new Object[] {taskRef});
                  this.setErrorStateInternalServerErrorNoMessage();
            }
         }
         averageProgress /= diskTaskRefs.size();
         logger.debug("Copy disk task progress: {0}", new Object[] {averageProgress});
      } catch (ExecutionException e) {
         Throwable t = e.getCause();
         logger.error("Failed to get copy disk task info.", new Object[]{});
         if (t instanceof com.vmware.vapi.std.errors.Error) {
            this.setErrorState((com.vmware.vapi.std.errors.Error) t);
         } else {
            this.setErrorStateInternalServerError(t);
         }
      }

      return averageProgress;
   }

   /**
    * Requests creation of the VAppTree from the OvfManager.
    * @return the phase that collects the result.
    */
   private Phase createVAppTree() {
      logger.debug("Requesting creation of vApp tree...", new Object[] {});
      // Uses the localized envelope, the instantiation parameters and the OstNode supplied by the
      // instantiate request.
      Future<?> future = ovfManager.createVAppTreeForImport(ovfEnvelope,instantiationParams, importParams.getImportFlags(), targetInfo, instantiationOstNode);
      this.registerFuture("createVAppTree",future);
      logger.debug("Requested creation of vApp tree", new Object[] {});
      return PHASES.phaseGetVAppTreeResult();
   }

   /**
    * Handles result of the last part of actual creation of vAppTree
    * @return the next phase.
    */
   public Phase phaseGetVAppTreeResult(){
      try {
         logger.debug("Get vApp tree...", new Object[] {});
         OvfImportResult result = this.<OvfImportResult> getFutureResult("createVAppTree");
         if(result.hasErrors()) {
            logger.error("createVAppTree failed", new Object[]{});
            setErrorStateForOvfIssues(result.getErrors());
            return PHASES.phaseMonitorSession();
         }
         logger.debug("Got vApp tree; OvfImportResult = {0}", result);
         // Keeps the tree, the transfer items that configureTransferSession later passes along
         // with the lease device URLs, and the OstNode returned by the tree creation.
         this.vappTree = result.getResult();
         this.importFileItems = result.getTransferItems();
         this.instantiationOstNode = result.getInstantiationOstNode();
         return setupNetworking();
      } catch (ExecutionException e) {
         Throwable t = e.getCause();
         logger.error("Failed to create vAppTree", new Object[]{});
         if (t instanceof com.vmware.vapi.std.errors.Error) {
            this.setErrorState((com.vmware.vapi.std.errors.Error) t);
         } else {
            this.setErrorStateInternalServerError(t);
         }
         return PHASES.phaseMonitorSession();
      }
   }

   /**
    * Maps the NIC connections to the target networks and requests setup of networking from the OVF.
    * @return the phase that collects the result.
    */
   private Phase setupNetworking() {
      logger.debug("Requesting setup of networking...", new Object[] {});
      NetworkMappingParams networkMappingParams = OvfCommons.getOvfParameter(instantiationParams, NetworkMappingParams.class);
      // NIC connections in the tree are rewritten to target ids before networking is set up from
      // the descriptor.
      Map<String,String> networkMap = getNetworkMap(networkMappingParams);
      updateNicConnections(vappTree, networkMap);
      logger.debug("Setting up networking: {0}", networkMap);
      Future<Void> future = nsxOvfImportExport.setupNetworkingFromOvf("", ovfDescriptor, networkMap);
      this.registerFuture("setupNetworking",future);
      logger.debug("Requested setup of networking", new Object[] {});
      return PHASES.phaseGetSetupNetworkingResult();
   }

   /**
    * Source network name to target id; null params or no sources give an empty map, and a repeated
    * name keeps the last target.
    */
   private Map<String,String> getNetworkMap(NetworkMappingParams params) {
      if (params == null) {
         return Collections.emptyMap();
      }
      List<SourceNetwork> sources = params.getSourceNetworks();
      if (sources == null || sources.isEmpty()) {
         return Collections.emptyMap();
      }
      Map<String,String> map = new HashMap<String, String>();
      for (SourceNetwork source : sources) {
         String name = source.getName();
         String id = source.getTarget();
         map.put(name, id);
      }
      return map;
   }

   /**
    * Walks vApps down to VMs. Each NIC with a connection gets the target mapped from its current
    * source name; a name missing from the map sets the connection to null.
    */
   private void updateNicConnections(VAppTree vappTree, Map<String,String> networkMap) {
      if (vappTree.isVApp()) {
         for (VAppTree childTree : vappTree.getChildren()) {
            updateNicConnections(childTree, networkMap);
         }
         return;
      }
      VirtualMachineSpec vmSpec = vappTree.getVirtualMachineSpec();
      VmNetworkingModel vmNetworking = vmSpec.getVmNetworking();
      if (vmNetworking == null || vmNetworking.getNics() == null) {
         return;
      }
      for (NicModel nic : vmNetworking.getNics().values()) {
         if (nic.getConnection() == null) {
            continue;
         }
         String networkId = networkMap.get(nic.getConnection());
         logger.debug("Updated NIC connection from {0} to {1}", nic.getConnection(), networkId);
         nic.setConnection(networkId);
      }
   }

   public Phase phaseGetSetupNetworkingResult() {
      try {
         logger.debug("Checking result of networking setup...");

         getFutureResult("setupNetworking");

         logger.debug("Setup of networking successful");

         // Placement follows only after networking succeeded.
         return getPlacementRecommendation();
      } catch (ExecutionException e) {
         final Throwable cause = e.getCause();

         logger.error("Failed to setup networking");

         if (cause instanceof Error) {
            setErrorState((Error) cause);
         } else {
            setErrorStateInternalServerError(cause);
         }

         return PHASES.phaseMonitorSession();
      }
   }

   /*
    * Get placement recommendation
    */

   private Phase getPlacementRecommendation() {
      // Only resource pool targets are handled, and VMs with a PMem storage profile are rejected.
      // With a storage profile and no storage pod, the pool's compute resource must be a cluster:
      // DRS-enabled clusters get per-VM placement, DRS-disabled ones must name target datastores.
      // All other cases build config specs with the classic tree activity.
      if (targetInfo.isResourcePoolTarget()) {
         URI rpUri = targetInfo.getTargetId();
         logger.debug("Requesting tree for import into resource pool {0}...", rpUri);
         // check input parameter has pmem storage profile or not
         for (Pair<String, VAppTree> pair : vappTree) {
            VAppTree tree = pair.getRight();
            if (!tree.isVApp()) {
               VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
               VmStorageModel vmStorage = vmSpec.getVmStorage();
               if (vmStorage != null && PmemUtil.isPmemProfile(vmStorage.getStorageProfileId())) {
                  Error ovfError =
                     VapiErrorBuilder.build(Unsupported.class, MessageKeys.unsupported_pmem_home);
                  setErrorState(ovfError);
                  return PHASES.phaseMonitorSession();
               }
            }
         }
         DatastoreMappingParams dsParams = OvfCommons.getOvfParameter(instantiationParams,
               DatastoreMappingParams.class);
         if (ImportUtil.hasStorageProfile(dsParams) && !ImportUtil.hasStoragePodTarget(dsParams)) {
            String crId = configCache.getComputeResourceForResourcePool(
                  IdUtils.toVapiId(targetInfo.getTargetId()));
            ManagedObjectReference crMoRef = null;
            if (crId != null) {
               crMoRef = IdUtils.getMoRef(crId);
            }
            if (crMoRef == null || !VimTypes.CLUSTER.equals(crMoRef.getType())) {
               Error error = new VapiErrorBuilder(InvalidArgument.class).append(
                        MessageKeys.invalid_resource_pool_type_for_storage_profile)
                     .build();
               logger.error("Storage profile is not supported because deployment "
                     + "target is not a cluster");
               setErrorState(error);
               return PHASES.phaseMonitorSession();
            } else if (VdcsUtil.isClusterDrsEnabled(crMoRef)) {
               // Do placement with target cluster
               doPlacementForRP = true;

               URI clusterUri = IdUtils.getUri(crId);

               return getVimConfigSpecs(clusterUri);
            } else if (!ImportUtil.isValidForDrsDisabledCluster(dsParams)) {
               Error error = VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.require_target_datastore_for_drs_disabled_cluster,
                     VdcsUtil.getClusterName(crMoRef));
               logger.error("No target datastore specified to deploy on "
                     + "DRS disabled cluster.");
               setErrorState(error);
               return PHASES.phaseMonitorSession();
            }
         }

         // VM specs are gathered per tree path for one classic tree activity; vApp specs are
         // requested with one future per path.
         Map<String, Pair<VirtualMachineSpec, ConfigInfo>> vmSpecs = new HashMap<>();

         for (Pair<String, VAppTree> pair : vappTree) {
            String path = pair.getLeft();
            VAppTree tree = pair.getRight();

            if (tree.isVApp()) {
               VAppTypes.ConfigSpec vappConfigSpec = tree.getVAppSpec();
               Future<VAppConfigSpec> vappFuture =
                     vappInternal.constructVAppConfigSpec(null, vappConfigSpec);
               registerFuture("getVimConfig:" + path, vappFuture);
            } else {
               vmSpecs.put(path, new ImmutablePair<>(
                     tree.getVirtualMachineSpec(),
                     tree.getVirtualMachineInfo()));
            }
         }

         // The tree activity's token is this activity's handle plus a fixed suffix, so handle H
         // gives HGetVmConfigSpecTreeClassicActivity.
         URI clientToken = getHandleAsUri();
         ManagedObjectReference resourcePoolMoRef = IdUtils.getMoRef(rpUri);
         ManagedObjectReference hostMoRef =
               IdUtils.getMoRefAllowNull(targetInfo.getHostSystemId());

         URI createTreeToken =
               URI.create(clientToken + "GetVmConfigSpecTreeClassicActivity");

         GetVmConfigSpecTreeClassicActivity activity =
               new GetVmConfigSpecTreeClassicActivity(
                     createTreeToken, vmSpecs, resourcePoolMoRef, hostMoRef);
         Future<Map<String, ConfigSpec>> treeFuture = executor.submit(activity);
         registerFuture("getVimConfigTree", treeFuture);

         logger.debug("Requested tree for import into resource pool {0}", rpUri);

         return PHASES.phaseGetVimPlacementSpecResult();
      }
      return finish(expectedVdcOrRp());
   }

   /**
    * Always throws; the declared return type lets callers write finish(expectedVdcOrRp()) or throw
    * expectedVdcOrRp(), but the AssertionError is raised before either takes effect.
    */
   private AssertionError expectedVdcOrRp() {
      throw new AssertionError("Expected either VDC or RP target at this point, got "
            + targetInfo.getType());
   }

   /**
    * DRS path: every VM gets a placement spec against the cluster and vApps still get their config
    * specs, all under per-path keys.
    */
   private Phase getVimConfigSpecs(URI clusterUri) {

      logger.debug("Requesting placement to generate config spec...");

      for (Pair<String, VAppTree> pair : vappTree) {
         String path = pair.getLeft();
         VAppTree tree = pair.getRight();

         if (tree.isVApp()) {
            VAppTypes.ConfigSpec vappConfigSpec = tree.getVAppSpec();
            Future<VAppConfigSpec> vappFuture =
                  vappInternal.constructVAppConfigSpec(null, vappConfigSpec);
            registerFuture("getVimConfig:" + path, vappFuture);
         } else {
            VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
            ConfigInfo vmInfo = tree.getVirtualMachineInfo();

            Future<VirtualMachineServiceTypesInternal.VirtualMachinePlacementSpec> vmFuture =
                  vmInternal.getVimPlacementSpec(vmSpec, vmInfo, clusterUri);
            registerFuture("getVimConfig:" + path, vmFuture);
         }
      }

      logger.debug("Requested placement to generate config spec");

      return PHASES.phaseGetVimPlacementSpecResult();
   }

   /**
    * Config specs keyed by tree path: vApps always from their own futures, VMs from placement
    * futures when doPlacementForRP, otherwise from the single tree future's map.
    */
   public Phase phaseGetVimPlacementSpecResult() {
      try {
         logger.debug("Getting config specs for import...");

         Map<String, Object> configSpecs = new HashMap<>();

         for (Pair<String, VAppTree> pair : vappTree) {
            String path = pair.getLeft();
            VAppTree tree = pair.getRight();

            if (tree.isVApp()) {
               Object result = getFutureResult("getVimConfig:" + path);
               configSpecs.put(path, result);
            } else if (doPlacementForRP) {
               VirtualMachineServiceTypesInternal.VirtualMachinePlacementSpec vmPlacementSpec =
                     (VirtualMachineServiceTypesInternal.VirtualMachinePlacementSpec) getFutureResult(
                           "getVimConfig:" + path);
               configSpecs.put(path, vmPlacementSpec.getPlacementSpec().getConfigSpec());
            }
         }


         if (!doPlacementForRP) {
            @SuppressWarnings("unchecked")
            Map<String, ConfigSpec> vmConfigSpecs =
               (Map<String, ConfigSpec>) getFutureResult("getVimConfigTree");
            configSpecs.putAll(vmConfigSpecs);
         }

         logger.debug("Got placement specs for import");

         return importVApp(configSpecs);
      } catch (ExecutionException e) {
         final Throwable cause = e.getCause();

         logger.error("getVimPlacementSpecs failed");

         if (cause instanceof Error) {
            setErrorState((Error) cause);
         } else {
            setErrorStateInternalServerError(cause);
         }

         return PHASES.phaseMonitorSession();
      }
   }

   /*
    * importVApp
    */

   @SneakyThrows
   private Phase importVApp(Map<String, Object> configSpecs) {
      // The spec covers the whole tree; config specs are looked up by the same paths used in
      // placement.
      ImportSpec importSpec = vimUtil.createImportSpec(vappTree, configSpecs, instantiationOstNode);
      logger.debug("Import spec: {0}", importSpec);

      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         VcInventory inventory = handle.getInventory();

         logger.debug("Get import target morefs...");

         if (!targetInfo.isResourcePoolTarget()) {
            return finish(expectedVdcOrRp());
         }

         ResourcePool rp;
         ManagedObjectReference hostRef;
         ManagedObjectReference folderRef;

         try {
            rp = inventory.getResourcePool(IdUtils.getMoRef(targetInfo.getTargetId()));
            hostRef = IdUtils.getMoRefAllowNull(targetInfo.getHostSystemId());

            // The folder depends on the pool: none for a vApp, the datacenter VM folder when no
            // folder id was given, else the given folder. A missing pool or folder becomes
            // NotFound.
            folderRef = getResourcePoolFolder(rp, inventory, targetInfo.getFolderId());
         } catch (ManagedObjectNotFound e) {
            logger.error(e, "Error looking up resource pool or folder");
            throw new VapiErrorBuilder(NotFound.class).append(
                  MessageKeys.object_not_found,
                  targetInfo.getTargetId())
                  .build();
         }

         logger.debug("Got import targets: RP = {0}, host = {1}, folder = {2}", rp, hostRef, folderRef);

         // Library disks from a datastore with copy optimization on are imported without eager
         // scrub; the scheme is read from the first storage URI, as in
         // phaseMonitorLibraryItemPreparedFiles.
         if (fromLibrary) {
            boolean useNfcCopy = transferUtil.useCopyOptimization();
            boolean fromDatastore = "ds".equals(storageInfos.values().iterator().next().getStorageUris().get(0).getScheme());

            if (useNfcCopy && fromDatastore) {
               // Disks copied from a datastore are imported without eager scrub
               vimUtil.disableVirtualDiskEagerScrub(importSpec);
            }
         }

         logger.debug("Requesting import of import spec...");

         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();
         // The future yields the import lease reference; the disks are written later under that
         // lease.
         rp.importVApp(importSpec, folderRef, hostRef, future);
         registerFuture("importVapp", future);

         logger.debug("Requested import of import spec");

         return PHASES.phaseGetImportVAppResult();
      }
   }

   /**
    * With a vApp as pool any folder argument is ignored and null returned; otherwise a null folder
    * id resolves through the pool's owner to its datacenter's VM folder.
    */
   private ManagedObjectReference getResourcePoolFolder(ResourcePool rp, VcInventory inventory,
         String folderId) {
      if (rp instanceof VirtualApp) {
         if (!StringUtils.isEmpty(folderId)) {
            logger.info("Ignoring folder argument {0} because target resource pool is a vApp", folderId);
         }
         return null;
      } else if (folderId == null) {
         logger.debug("Getting vm-folder for resource pool...");
         ManagedObjectReference computeRef = rp.getOwner();
         logger.debug("Compute resource is {0}", computeRef);
         Future<ManagedObjectReference> futureDc = inventory.getDatacenterForCompute(computeRef);
         Datacenter datacenter;
         try {
            datacenter = inventory.getDatacenter(futureDc.get());
         } catch (InterruptedException | ExecutionException e) {
            // Failures of the datacenter lookup are rethrown unchecked with their cause.
            throw new RuntimeException(e.getCause());
         }
         logger.debug("Datacenter is {0}", datacenter);
         ManagedObjectReference vmFolderMoref = datacenter.getVmFolder();
         logger.debug("VM-folder is {0}", vmFolderMoref);
         return vmFolderMoref;
      } else {
         return IdUtils.getMoRef(folderId);
      }
   }

   public Phase phaseGetImportVAppResult() {
      try {
         logger.debug("Get result of importVApp call...");

         // The lease reference is kept for progress refresh, completion and completion with a
         // fault.
         importLeaseRef = (ManagedObjectReference) getFutureResult("importVapp");

         logger.debug("Got result of importVApp call, lease {0}", importLeaseRef);

         return getImportLeaseState();
      } catch (ExecutionException e) {
         final Throwable cause = e.getCause();

         logger.error("importVApp failed");

         setErrorStateInternalServerError(cause);

         return PHASES.phaseMonitorSession();
      }
   }

   /*
    * Monitor import lease state
    */

   private Phase getImportLeaseState() {
      queryImportLeaseState();
      return PHASES.phaseGetImportLeaseStateResult();
   }

   /**
    * A lease that no longer exists gets its own error; lease error and info queries use the same
    * mapping.
    */
   public Phase phaseGetImportLeaseStateResult() {
      try {
         logger.debug("Get result of query for lease state...");

         HttpNfcLease.State state =
               (HttpNfcLease.State) getFutureResult("getImportLeaseState");

         logger.debug("Got result of query for lease state: {0}", state);

         return monitorImportLease(state);
      } catch (ExecutionException e) {
         final Throwable cause = e.getCause();

         logger.error("Failed to get state for import lease");

         if (cause instanceof ManagedObjectNotFound) {
            setErrorStateImportLeaseNotFound();
         } else {
            setErrorStateInternalServerError(cause);
         }
         return PHASES.phaseMonitorSession();
      }
   }

   /**
    * initializing is polled every 5 seconds, ready moves on to lease info, done before any
    * transfer is an error, and error fetches the lease's own error for the message.
    */
   private Phase monitorImportLease(HttpNfcLease.State state) {
      switch (state) {
         case initializing:
            queryImportLeaseState();
            return PHASES.phaseGetImportLeaseStateResult().delayInMs(5000);
         case ready:
            queryImportLeaseInfo();
            return PHASES.phaseGetImportLeaseInfoResult();
         case done:
            logger.error("Import lease prematurely complete");

            Error error = new VapiErrorBuilder(ServiceUnavailable.class).append(
                        MessageKeys.import_lease_completed).build();
            setErrorState(error);
            return PHASES.phaseMonitorSession();
         case error:
            queryImportLeaseError();
            return PHASES.phaseGetImportLeaseErrorResult();
         default:
            logger.error("Unexpected state for import lease: {0}", state);

            setErrorStateInternalServerErrorNoMessage();

            return PHASES.phaseMonitorSession();
      }
   }

   public Phase phaseGetImportLeaseErrorResult() {
      try {
         // The lease's error is converted into the session's error.
         Exception e = (Exception) getFutureResult("getImportLeaseError");
         logger.error(e, "Import lease error");

         Error error = OvfUnexpectedErrorFactory.asVapiError(e);
         setErrorState(error);
         return PHASES.phaseMonitorSession();
      } catch (ExecutionException e) {
         final Throwable cause = e.getCause();
         logger.error(cause, "Failed to get error for import lease");

         if (cause instanceof ManagedObjectNotFound) {
            setErrorStateImportLeaseNotFound();
         } else {
            setErrorStateInternalServerError(cause);
         }

         return PHASES.phaseMonitorSession();
      }
   }

   public Phase phaseGetImportLeaseInfoResult() {
      try {
         logger.debug("Get lease info...");

         importLeaseInfo = (HttpNfcLease.Info) getFutureResult("getImportLeaseInfo");

         logger.debug("Got lease info: {0}", importLeaseInfo);

         // With the lease ready the disks are needed: library sources prepare them in a second
         // download session, others configure the disk transfer directly.
         if (fromLibrary) {
            String itemId = importParams.getContentLibraryItem();
            return PHASES.phaseCreateDownloadSessionForLibraryItem(itemId, true);
         } else {
            return configureTransferSession();
         }
      } catch (ExecutionException e) {
         final Throwable cause = e.getCause();

         logger.error(cause, "Failed to get info for import lease");

         if (cause instanceof ManagedObjectNotFound) {
            setErrorStateImportLeaseNotFound();
         } else {
            setErrorStateInternalServerError(cause);
         }

         return PHASES.phaseMonitorSession();
      }
   }

   /**
    * Set state, logging the previous state when it changes.
    */
   private void setState(ImportSessionTypes.State newState) {
      ImportSessionTypes.State oldState = importSession.getState();
      if (oldState != newState) {
         logger.debug("Changing state from {0} to {1}", oldState, newState);
      }
      importSession.setState(newState);
   }

   /**
    * Datastore-backed library disks need the imported entity's target file backings, keyed by
    * device, before transfer items can point at them.
    */
   private Phase getTargetDiskBackingInfo() {
      ManagedObjectReference entityRef = importLeaseInfo.getEntity();

      GetDiskBackingInfoActivity activity = new GetDiskBackingInfoActivity(entityRef);
      Future<Map<String, VirtualDevice.FileBackingInfo>> future = executor.submit(activity);
      registerFuture("getDiskBackingInfo", future);
      logger.debug("Requested getting disk backing info for entity {0}", entityRef.getValue());
      return PHASES.phaseGetTargetDiskBackingInfoResult(entityRef);
   }

   public Phase phaseGetTargetDiskBackingInfoResult(ManagedObjectReference entityRef) {
      try {
         logger.debug("Getting disk backing info for entity {0}", entityRef.getValue());

         diskDeviceKeyMap = getFutureResult("getDiskBackingInfo");
         logger.debug("Got disk backing info: \n{0} for entity {1}", diskDeviceKeyMap, entityRef);
         return configureTransferSession();

      } catch (ExecutionException e) {
         Throwable cause = e.getCause();

         logger.error("Failed to get disk backing info for entity {0}", entityRef);
         if (cause instanceof Error) {
            setErrorState((Error) cause);
         } else {
            setErrorStateInternalServerError(cause);
         }

         return PHASES.phaseMonitorSession();
      }
   }

   private Phase configureTransferSession() {
      // No device URLs means no disks to write, so the session moves straight to instantiating.
      HttpNfcLease.DeviceUrl[] deviceUrls = importLeaseInfo.getDeviceUrl();

      if (deviceUrls == null || deviceUrls.length == 0) {
         logger.debug("No device URLs in lease, going right to instantiate");
         renew();
         setState(ImportSessionTypes.State.IMPORT_INSTANTIATING);
         return PHASES.phaseMonitorSession();
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Configuring transfer of {0}...", Arrays.asList(deviceUrls));
      }

      // Filled by createTransferItemsForImport with the target backings per item name, used for
      // datastore copy targets.
      Map<String, List<VirtualDevice.FileBackingInfo>> diskHrefMap =
            new HashMap<String, List<VirtualDevice.FileBackingInfo>>();

      List<TransferItem> items = null;
      // An OVA source becomes a single item named disk-content.ova; OVF sources get their items
      // from the device URLs and backings.
      if (this.isSourceOva) {
         items = new ArrayList<TransferItem>();
         TransferItem transferItem = transferUtil.createTransferItemForImportOva("disk-content.ova", deviceUrls,
               importFileItems, manifestMap);
         if (transferItem != null) {
            items.add(transferItem);
         }
      } else {
         items = transferUtil.createTransferItemsForImport(deviceUrls, diskDeviceKeyMap, importFileItems,
               diskHrefMap, manifestMap);
      }

      if (fromLibrary) {
         // Content is from CL

         // Map file name to content uri
         Map<String, URI> transferUrlMap = new HashMap<String, URI>();
         // Each prepared file's first storage URI becomes the source of the item with the same
         // name; a file without storage info, or an item without a matching file, fails the
         // session.
         for (FileTypes.Info fileInfo : preparedFileList) {
            StorageTypes.Info storageInfo = storageInfos.get(fileInfo.getName());
            if (storageInfo == null) {
               logger.error("No storage info found for prepared file {0}",
                     fileInfo.getName());
               setErrorStateInternalServerErrorNoMessage();
               return PHASES.phaseMonitorSession();
            }

            URI storageUri = storageInfo.getStorageUris().get(0);
            transferUrlMap.put(fileInfo.getName(), storageUri);
         }

         List<TransferItem> fileItems = new ArrayList<TransferItem>();
         diskItems = new ArrayList<DiskItem>();

         for (TransferItem transferItem : items) {
            // Fill in the source uri for transfer item
            URI sourceUri = transferUrlMap.get(transferItem.getName());
            if (sourceUri == null) {
               logger.error("No transfer uri found for transfer item {0}",
                     transferItem.getName());
               setErrorStateInternalServerErrorNoMessage();
               return PHASES.phaseMonitorSession();
            }

            // Disk item: Fill in the target backing info
            boolean useNfcCopy = transferUtil.useCopyOptimization();
            List<VirtualDevice.FileBackingInfo> fileBackingInfos = diskHrefMap.get(transferItem.getName());
            updateTransferItem(transferItem, sourceUri, fileBackingInfos, useNfcCopy);
            fileItems.add(transferItem);
         }

         logger.debug("Disk items: {0}", diskItems);

         // Release the download session before creating the transfer session
         releaseDownloadSession();

         logger.debug("Requesting creation of transfer session for CL...");
         AsyncCallbackFuture<String> asyncCallback = new AsyncCallbackFuture<String>();
         // Reuses the activity's transfer session token; the metadata session was released in
         // finishValidateTarget.
         transferService.createSession(transferSessionToken, fileItems, asyncCallback);
         registerFuture("createTransferSession", asyncCallback);
         logger.debug("Requested creation of transfer session for CL");
      } else {
         // Pull sources resolve each item against the pull URL; other sources leave the items as
         // built.
         if (resolveTransferItems(items) == false) {
            Error error = new VapiErrorBuilder(InvalidArgument.class)
               .append(MessageKeys.invalid_pull_source).build();
            setErrorState(error);
            return PHASES.phaseMonitorSession();
         }

         logger.debug("Requesting addition of items with new transfer session");
         AsyncCallbackFuture<String> asyncCallback = new AsyncCallbackFuture<String>();
         transferService.createSession(transferSessionToken, items, asyncCallback);
         registerFuture("createTransferSession", asyncCallback);
         logger.debug("Requested addition of items with new transfer session");
      }

      if (logger.isDebugEnabled())
         logger.debug("Configuring transfer of {0}", Arrays.asList(deviceUrls));
      return PHASES.phaseGetConfigureTransferSessionResult();
   }

   // Fill in the target backing info for transfer item
   private void updateTransferItem(TransferItem transferItem, URI sourceUri,
                                       List<VirtualDevice.FileBackingInfo> fileBackingInfos,
                                       boolean useNfcCopy) {
      // The default source is the given URI. Disk items whose URI uses the ds scheme get, when
      // copy optimization is on, one datastore target per backing, built from the datastore URL
      // plus the backing's relative path, and a disk format from the resource pool target's
      // provisioning type.
      TransferEndpoint source = new TransferEndpoint();
      source.setUri(sourceUri);
      if (useNfcCopy && ItemType.DISK.equals(transferItem.getType())
            && "ds".equals(sourceUri.getScheme())) { // Detect ova import from content library
         // Use direct datastore path for source uri
         StorageTypes.Info storageInfo = storageInfos.get(transferItem.getName());

         List<URI> uris = storageInfo.getStorageUris();
         assert (uris.size() == 1);
         source.setUri(uris.get(0));

         // Set provision type for target
         DiskProvisioningType diskType = null;
         if(targetInfo.isResourcePoolTarget()) {
            DatastoreMappingParams dsMappingParams
               = OvfCommons.getOvfParameter(instantiationParams, DatastoreMappingParams.class);
            assert (dsMappingParams != null);
            diskType = dsMappingParams.getTargetProvisioningType();
         }

         transferItem.setTargets(new ArrayList<TransferEndpoint>());
         for (VirtualDevice.FileBackingInfo backingInfo : fileBackingInfos) {
            TransferEndpoint targetEndpoint = new TransferEndpoint();
            String dsUrl = DatastoreUtil.getDatastoreUrl(this.vcVimHandleFactory, backingInfo.getDatastore());
            URI targetFileUri;
            try {
               targetFileUri = new URI(null, dsUrl + DatastoreUtil.getRelativeFilePath(backingInfo.getFileName()), null);
            } catch (URISyntaxException e) {
               throw new IllegalArgumentException(e);
            }
            targetEndpoint.setUri(targetFileUri);
            transferItem.getTargets().add(targetEndpoint);
            logger.debug("Set transfer item source: {0}, target: {1}, disk type: {2}",
               source.getUri(), targetFileUri, (diskType != null) ? diskType : "Unknown");
         }

         transferItem.setTargetDiskFormat(transferUtil.getDiskFormatFromDiskType(diskType));
      }

      transferItem.setSource(source);
   }

   /**
    * Resolve relative uri from ovf to absolute uri by resolving against the pull source
    * @param items
    * @return false if pull source does not match
    */
   private boolean resolveTransferItems(List<TransferItem> items) {
      // Prepare uri for transfer items
      if (ImportSessionTypes.SourceType.PULL_SOURCE.equals(importParams.getSourceType())) {
         // Fill in source uri of transfer item by resolving
         URI pullSource = importParams.getPullSource();

         for (TransferItem transferItem : items) {
            URI uri = pullSource.resolve(transferItem.getName());

            // Verify scheme & host & port are the same as pull source
            if (!pullSource.getScheme().equals(uri.getScheme())
                  || !pullSource.getHost().equals(uri.getHost())
                  || pullSource.getPort() != uri.getPort()) {
               return false;
            }

            // Add transfer endpoint info for source
            TransferEndpoint source = new TransferEndpoint();
            source.setSslCertificateThumbprint(sourceSslThumbprint);

            // An OVA item keeps the whole pull URL as its source, since all its content comes from
            // that one archive.
            if (isSourceOva && ItemType.SOURCE_OVA.equals(transferItem.getType())) { // Handle ova streaming from source
               source.setUri(pullSource);
               transferItem.setSource(source);
            } else {
               source.setUri(uri);
               transferItem.setSource(source);
            }
         }

         return true;
      }
      return true;
   }

   public Phase phaseGetConfigureTransferSessionResult() {
      try {
         logger.debug("Get transfer session id ...");
         transferSessionId = getFutureResult("createTransferSession");
         logger.debug("Got transfer session id {0}", transferSessionId);

         // Forced refresh, so the first monitor pass in IMPORT_FILE_TRANSFER already has the disk
         // item states.
         refreshTransferState(true);
         return PHASES.phaseUpdateSessionFileInfo(ImportSessionTypes.State.IMPORT_FILE_TRANSFER);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();

         logger.error("Failed to configure transfer session");
         if (cause instanceof Error) {
            setErrorState((Error) cause);
         } else {
            setErrorStateInternalServerError(cause);
         }

         return PHASES.phaseMonitorSession();
      }
   }

   public Phase phaseGetCompleteLeaseResult() {
      // A null reference means the lease was already completed; clearing it after success keeps
      // completeTask from submitting another completion.
      if (importLeaseRef != null) {
         try {
            logger.debug("Check lease completion result...");
            this.getFutureResult("exportLeaseComplete");
            logger.debug("Lease completion succeeded");
         } catch (ExecutionException e) {
            Throwable cause = e.getCause();

            logger.error("Failed to complete import lease");
            setErrorStateInternalServerError(cause);
            return PHASES.phaseRollbackCreation();
         }
         importLeaseRef = null;
      }

      return completedHttpNfcLease();
   }

   /**
    * Wrap up the creation of the vApp: update the ids of the imported entities
    * and request their finalization.
    */
   private Phase completedHttpNfcLease() {
      try {
         // update entity id in vApp config and completed list
         String entityId = IdUtils.toVapiId(importLeaseInfo.getEntity());
         updateIds(vappTree, entityId, null);
      } catch (Error e) {
         setErrorState(e);
         return PHASES.phaseRollbackCreation();
      }

      Collection<String> vapiIds = new ArrayList<String>();
      finalizeVAppTree(vappTree, vapiIds);
      return PHASES.phaseGetFinalizeResult(vapiIds);
   }

   /**
    * Update this vm/vapp and all its children with the ids assigned to the
    * entities in this import.
    *
    * @param vAppTree
    *           tree of vm/vapp to update
    * @param id
    *           id of this vm/vapp
    * @param parent
    *           parent's id if known. Can be null.
    * @throws Error
    */
   @SneakyThrows
   private void updateIds(VAppTree vAppTree, String id, String parent) {
      try {
         // For vApps, children are matched by the entity config tag and get the vApp's id as
         // parent; a tag without child tree, or an id that is not a moref, becomes NotFound.
         if (vAppTree.isVApp()) {
            vAppTree.getVAppSpec().getVApp().setId(id);

            try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
               VcInventory inventory = vcHandle.getInventory();

               ManagedObjectReference moRef;
               try {
                  moRef = IdUtils.getMoRef(id);
               } catch (IllegalArgumentException e) {
                  throw new VapiErrorBuilder(NotFound.class)
                  .append(MessageKeys.object_not_found, id).build();
               }

               VirtualApp vapp = inventory.getVirtualApp(moRef);

               logger.debug("Get entity configs for {0}...", moRef);
               EntityConfigInfo[] entityConfigs = vapp.getVAppConfig().getEntityConfig();
               logger.debug("Got entity configs for {0}", moRef);

               if (entityConfigs != null) {
                  for (EntityConfigInfo entityConfig : entityConfigs) {

                     VAppTree childTree = vAppTree.getChild(entityConfig.getTag());
                     if (childTree == null) {
                        throw new VapiErrorBuilder(NotFound.class)
                              .append(MessageKeys.object_not_found, entityConfig.getTag()).build();
                     }

                     String childId = IdUtils.toVapiId(entityConfig.getKey());
                     //recursively update children's ids
                     updateIds(childTree, childId, id);
                  }
               }
            }
         } else {
            // A VM gets its own id and its parent vApp id, null for a standalone root VM; the
            // vApp-VM model is created when missing.
            VirtualMachineSpec vmSpec = vAppTree.getVirtualMachineSpec();
            vmSpec.getVm().setId(id);
            // Ensure VmVAppModel is created
            VmVAppModel vmVAppModel = vmSpec.getVappVm();
            if (vmVAppModel == null) {
               vmVAppModel = new VmVAppModel();
               vmSpec.setVappVm(vmVAppModel);
            }
            vmVAppModel.setId(id);
            vmVAppModel.setVApp(parent);
         }
      } catch (Throwable undeclared$) {
         throw undeclared$;
      }
   }

   /**
    * Finalize each (vm and vApp) entity in the vapp tree, updating model stores
    * with their vSphere references.
    */
   private void finalizeVAppTree(VAppTree vappTree, Collection<String> vapiIds) {
      // Only vApps register finalization futures, root first then children; VMs add nothing, and a
      // non-resource-pool target throws.
      String vapiId = vappTree.getVapiId();
      if (vappTree.isVApp()) {
         logger.debug("Requesting finalization of vApp {0}, ovf-id {1}", vapiId, vappTree.getOvfId());
         Future<?> future
               = vappInternal.finalizeVAppCreation(vapiId, vappTree.getVAppSpec(), null);
         registerFuture("completion:" + vapiId, future);
         vapiIds.add(vapiId);
         logger.debug("Requested finalization of vApp {0}", vapiId);

         // recursively finalize all children
         for (VAppTree child : vappTree.getChildren()) {
            finalizeVAppTree(child, vapiIds);
         }
         return;
      }

      logger.debug("Requesting finalization of vm {0}, ovf-id {1}", vapiId, vappTree.getOvfId());
      if (!targetInfo.isResourcePoolTarget()) {
         throw expectedVdcOrRp();
      }
   }

   public Phase phaseGetFinalizeResult(Collection<String> vapiIds) {
      // Finalizations are checked in registration order, and the first failure goes to rollback.
      for (String vapiId : vapiIds) {
         try {
            logger.debug("Checking result of finalization of {0}...", vapiId);
            getFutureResult("completion:" + vapiId);
            logger.debug("Checked result of finalization of {0}", vapiId);
         } catch (ExecutionException e) {
            Throwable cause = e.getCause();

            logger.error("Finalize step failed");
            if (cause instanceof Error) {
               setErrorState((Error) cause);
            } else {
               setErrorStateInternalServerError(cause);
            }
            return PHASES.phaseRollbackCreation();
         }
      }

      Collection<String> startupVapiIds = new ArrayList<String>();

      updateVAppStartupModels(vappTree, startupVapiIds);
      return PHASES.phaseGetUpdateStartupResult(startupVapiIds);
   }

   private void updateVAppStartupModels(VAppTree vAppTree, Collection<String> vapiIds) {
      // Entities with a startup model, vApps and VMs alike, get one update each; ids are collected
      // root first for the result phase.
      VAppStartupModel startupModel = vAppTree.getVAppStartupModel();
      if (startupModel != null) {
         String vapiId = vAppTree.getVapiId();
         logger.debug("Request setting startup of {0}...", vapiId);
         MockedAsyncContext<Void> future = new MockedAsyncContext<Void>();
         if (vAppTree.isVApp()) {
            vappStartup.update(vapiId, startupModel, future);
         } else {
            vappStartup.updateByVm(vapiId, startupModel, future);
         }
         registerFuture("updateStartup:" + vapiId, future);
         vapiIds.add(vapiId);
         logger.debug("Requested setting startup of {0}", vapiId);
      }

      // recursively update all children
      for (VAppTree child : vAppTree.getChildren()) {
         updateVAppStartupModels(child, vapiIds);
      }
   }

   // Customization

   private void applyVAppCustomization(VAppTree vappTree,
         Map<String, VcenterGuestCustomization> customizationMap,
         Collection<String> customizationActivityIds,
         Stack<String> currentPrefix) {
      // VMs are matched by a path key of the normalized ancestor OVF ids plus the VM's own id,
      // e.g. VM web inside vApp MyApp gives /MyApp/web when normalization leaves MyApp unchanged.
      // A lone root VM with exactly one customization entry uses that entry whatever its key.
      String entityId = vappTree.getOvfId();
      String entityVapiId = vappTree.getVapiId();
      if (!vappTree.isVApp()) {
         // current vappTree describes a single VM

         StringBuilder id = new StringBuilder();
         for (String pathElem : currentPrefix) {
            String validatedId = StringUtil.normalizeEntityName(pathElem);
            id.append("/").append(validatedId);
         }
         id.append("/").append(entityId);

         String keyForCatalog = id.toString();
         VcenterGuestCustomization vmCustomization = null;
         if (customizationMap.containsKey(keyForCatalog)) {
            vmCustomization = customizationMap.get(keyForCatalog);
         }
         else if (currentPrefix.size() == 0 && customizationMap.size() == 1) {
            // saving callers from specifying parent id for single vm import
            vmCustomization = customizationMap.entrySet().iterator().next().getValue();
         }
         if (vmCustomization != null) {
            CustomizeVmActivity customizeVmActivity = new CustomizeVmActivity(entityVapiId, vmCustomization);
            Future<Boolean> customizeVmFuture = executor.submit(customizeVmActivity);
            registerFuture("customizeVm"+entityVapiId, customizeVmFuture);
            customizationActivityIds.add(entityVapiId);
            logger.debug("Requested customization of {0}", entityVapiId);
         }
         return;
      }

      // The prefix stack holds the ancestor vApp ids and is popped after the children, so siblings
      // share the same prefix.
      currentPrefix.push(entityId);
      for (VAppTree v : vappTree.getChildren()) {
         applyVAppCustomization(v, customizationMap, customizationActivityIds, currentPrefix);
      }
      currentPrefix.pop();
   }

   public Phase phaseGetUpdateStartupResult(Collection<String> entitiesWithStartSet) {
      // Startup results are checked first; any failure goes to rollback before customization
      // starts.
      for (String vapiId : entitiesWithStartSet) {
         try {
            logger.debug("Check result of setting startup for {0}...", vapiId);
            getFutureResult("updateStartup:"+vapiId);
            logger.debug("Checked result of setting startup for {0}", vapiId);
         } catch (ExecutionException exc) {
            Throwable cause = exc.getCause();
            logger.error("Update startup step failed");
            if (cause instanceof com.vmware.vapi.std.errors.Error) {
               setErrorState((com.vmware.vapi.std.errors.Error)cause);
            }
            else {
               setErrorStateInternalServerError(cause);
            }
            return PHASES.phaseRollbackCreation();
         }
      }

      List<String> vmsToCustomizeVapiIds
            = new ArrayList<>();
      VcenterGuestCustomizationParams customizationParams
            = OvfCommons.getOvfParameter(instantiationParams, VcenterGuestCustomizationParams.class);
      // Customization runs only when the parameters include guest customization; the matched VM
      // ids are passed on.
      if (customizationParams != null) {
         applyVAppCustomization(vappTree,
                           customizationParams.getCustomizations(),
                           vmsToCustomizeVapiIds, new Stack<>());
      }
      return PHASES.phaseGetCustomizationResults(vmsToCustomizeVapiIds);
   }

   public Phase phaseGetCustomizationResults(Collection<String> vmsToCustomizeVapiIds) {

      Map<String, Boolean> customizationResult = importSession.getCustomizationResults();
      // Records each VM's customization outcome on the session; a failed customization activity
      // goes to rollback.
      for (String vmVapiId : vmsToCustomizeVapiIds) {
         try {
            Boolean customizationSuccessful = getFutureResult("customizeVm"+vmVapiId);
            logger.debug("Customization result for {0}: {1}", vmVapiId, customizationSuccessful);
            customizationResult.put(vmVapiId, customizationSuccessful);
         }
         catch (ExecutionException exc) {
            setErrorStateInternalServerError(exc.getCause());
            return PHASES.phaseRollbackCreation();
         }
      }

      // Finished: progress 100, state completed, root id stored as vApp or VM id, and the task
      // completed with the root's moref; monitoring continues until deletion or expiry.
      importSession.setProgress(100);
      setState(ImportSessionTypes.State.IMPORT_COMPLETED);

      if (vappTree.isVApp()) {
         importSession.setVappId(vappTree.getVapiId());
      }
      else {
         importSession.setVmId(vappTree.getVapiId());
      }

      ManagedObjectReference entityRef = IdUtils.getMoRef(vappTree.getVapiId());
      completeTask(entityRef);

      return PHASES.phaseMonitorSession();
   }

   public Phase phaseRollbackCreation() {
      // TODO rollback apparent tree creation
      return PHASES.phaseMonitorSession();
   }

   @Override
   public void postSuccessAuditEvent(Void result) {
      // Only library imports post audit events; the entity type is the text before the first colon
      // of the root's vapi id.
      if (ImportSessionTypes.SourceType.CONTENT_LIBRARY_SOURCE.equals(importParams.getSourceType())) {
         String type = vappTree.getVapiId().split(":")[0];
         vcEventHelper.postDeployEvent(OvfEventType.DEPLOY_SUCCESS_EVENT, type, vappTree.getName(),
               libraryName, libraryId,
               libraryItemName, importParams.getContentLibraryItem(),
               Event.EventSeverity.info);
         }
   }

   public void postFailureAuditEvent(ExecutionException exception) {
      if (ImportSessionTypes.SourceType.CONTENT_LIBRARY_SOURCE.equals(importParams.getSourceType())) {
         // The tree may not exist when the import failed before instantiation, so type and name
         // can be null.
         String type = vappTree != null?vappTree.getVapiId().split(":")[0]:null;
         String name = vappTree != null?vappTree.getName():null;
         vcEventHelper.postDeployEvent(OvfEventType.DEPLOY_FAILURE_EVENT, type, name,
               libraryName, libraryId,
               libraryItemName, importParams.getContentLibraryItem(),
               Event.EventSeverity.error);
      }
   }

   private void createImportSession(List<OvfFileInfo> files) {
      // Every source starts in IMPORT_OVF_TRANSFER with empty error, warning and info lists and
      // the given files.
      ImportSessionTypes.Info session = new ImportSessionTypes.Info();

      session.setErrors(new ArrayList<com.vmware.vcenter.ovf.OvfError>());
      session.setWarnings(new ArrayList<com.vmware.vcenter.ovf.OvfError>());
      session.setInformation(new ArrayList<com.vmware.vcenter.ovf.OvfError>());
      session.setState(ImportSessionTypes.State.IMPORT_OVF_TRANSFER);
      session.setFiles(files);
      session.setCustomizationResults(new HashMap<String, Boolean>());

      logger.debug("Initialized OVF import session: {0}", session);

      // Publish session update.
      importSession = session;

      // The creator learns the session id once; the listener is cleared so finish does not later
      // report a failure to it.
      if (resultListener != null) {
         IntermediateResultActivityEvent<String> resultEvent =
               new IntermediateResultActivityEvent<String>(this, "ImportSession", getEntityId());
         resultListener.onActivityEvent(this, resultEvent);
         // listener once is enough
         resultListener = null;
      }

      // Start fetching hardware config here.
      PrefetchForTargetActivity prefetchActivity =
            new PrefetchForTargetActivity(hardwareConfigToken, targetInfo);
      // Hardware config prefetch starts early, under the same token used again before validation.
      executor.submit(prefetchActivity);
   }

   private void setErrorStateForOvfIssues(Collection<OvfIssue> ovfIssues) {
      // Parse issues become one parse error on the session plus an import fault for the task.
      OvfError ovfError = OvfParseErrorFactory.asOvfParseError(ovfIssues);
      OvfImportFailed exception = OvfFaultUtil.createImportFaultFromOvfIssues(ovfIssues);
      setErrorState(exception, Collections.singletonList(ovfError));
   }

   private void setErrorStateForParseErrors(Collection<OvfError> ovfErrors) {
      OvfImportFailed exception = OvfFaultUtil.createImportFaultFromParseErrors(ovfErrors);
      setErrorState(exception, ovfErrors);
   }

   private void setErrorState(com.vmware.vapi.std.errors.Error error) {
      logger.error(error, "OVF import session {0} failed with server error.", getEntityId());
      // A vapi error becomes a server-type session error and an import fault.
      OvfError ovfError = OvfServerErrorFactory.asOvfServerError(error);
      OvfImportFailed exception = OvfFaultUtil.createImportFaultFromApiError(error);
      setErrorState(exception, Collections.singletonList(ovfError));
   }

   private void setErrorState(OvfImportFailed exception,
         Collection<OvfError> ovfErrors) {
      // Common end of all error paths: state IMPORT_ERROR, files cleared, errors appended and the
      // task failed, which also cancels disk copies, releases the transfer and download sessions
      // and completes the lease with the fault.
      logger.error("Setting state {0} for OVF import session {1}",
            ImportSessionTypes.State.IMPORT_ERROR, getEntityId());

      setState(ImportSessionTypes.State.IMPORT_ERROR);
      importSession.setFiles(Collections.<OvfFileInfo>emptyList());
      importSession.getErrors().addAll(ovfErrors);
      failTask(exception);

      // Drop non-essential in-memory data to release resources.
      ovfDescriptor = null;
      ovfEnvelope = null;
      instantiationParams = null;
   }

   private void setErrorStateInternalServerError(Throwable t) {
      // Any unexpected throwable is wrapped as a vapi error carrying its message.
      logger.error(t, "OVF import session {0} failed with internal error.",
            getEntityId());
      com.vmware.vapi.std.errors.Error error = OvfUnexpectedErrorFactory.asVapiError(t);
      setErrorState(error);
   }

   private void setErrorStateInternalServerErrorNoMessage() {
      // Used where no cause is available.
      com.vmware.vapi.std.errors.Error error = OvfUnexpectedErrorFactory.noMessageVapiError();
      setErrorState(error);
   }

   private void setErrorStateImportLeaseNotFound() {
      // Reported when the lease moref no longer resolves on the server.
      logger.error("Import lease {0} not found", this.importLeaseRef);
      com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(ServiceUnavailable.class)
            .append(MessageKeys.import_lease_not_found)
            .build();
      setErrorState(error);
   }

   @Override
   public void setProgress(int progress) {
      // Keeps the session's progress in step with the task's.
      super.setProgress(progress);

      if (importSession != null) {
         importSession.setProgress(progress);
      }
   }

   @Override
   public Phase finish(Throwable e) {
      // Ends the activity with the cause wrapped in OvfImportFailed; the creator's listener still
      // hears of it when the session id was never published.
      OvfImportFailed exception = new OvfImportFailed();
      exception.setFaultCause(ExceptionConverter.convertToVimException(e));
      failTask(exception);

      if (resultListener != null) {
         resultListener.onActivityEvent(this,
               new IntermediateExceptionActivityEvent(this,
                     "ImportSession",
                     new ExecutionException(e)));
      }

      return super.finish(e);
   }

   @Override
   public void completeTask(Object result) {
      // Releases the transfer session, completes any remaining lease and deletes the download
      // session before completing the task.
      releaseTransferSession();
      completeImportLease(null);
      releaseDownloadSession();
      super.completeTask(result);
   }

   @Override
   public void failTask(MethodFault error) {
      // Fails the task first, then cancels disk copies, releases the transfer session, completes
      // the lease with the fault and deletes the download session.
      logger.error(error, "OVF import session {0} terminated abnormally.",
            getEntityId());
      super.failTask(error);
      cancelCopyDiskTasks();
      releaseTransferSession();
      completeImportLease(error);
      releaseDownloadSession();
   }

   @Override
   public ListenableFuture<Void> cancelTask() {
      // Like failTask, but the lease is completed with RequestCanceled and the download session is
      // cancelled before it is deleted.
      ListenableFuture<Void> result = super.cancelTask();
      cancelCopyDiskTasks();
      releaseTransferSession();
      completeImportLease(new RequestCanceled());
      cancelDownloadSession();
      releaseDownloadSession();
      return result;
   }

   public boolean isCancelable() {
      return true;
   }

   @SneakyThrows
   private void cancelCopyDiskTasks() {
      // Submits one cancel activity per copy task and clears the list, so later calls do nothing.
      try {
         if (CollectionUtils.isEmpty(diskTaskRefs)) {
            return;
         }
         try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
            for (ManagedObjectReference diskTaskRef : diskTaskRefs) {
               CancelCopyDiskTaskActivity cancelTaskActivity =
                     new CancelCopyDiskTaskActivity(diskTaskRef);
               executor.submit(cancelTaskActivity);
            }
            diskTaskRefs.clear();
         }
      } catch (Throwable thrown) {
         throw thrown;
      }
   }

   @SneakyThrows
   private Phase completeImportLease() {
      // Phase variant: registers the completion future and moves to the result phase; with no
      // lease it goes there directly.
      try {
         if (importLeaseRef != null) {
            try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
               logger.debug("Requesting completion of lease {0}...", importLeaseRef);
               HttpNfcLease httpNfcLease = vcVimHandle.getManagedObject(HttpNfcLease.class,
                     importLeaseRef);
               BlockingFuture<Void> future = new BlockingFuture<Void>();
               httpNfcLease.complete(future);
               registerFuture("exportLeaseComplete", future);
               logger.debug("Requested completion of lease {0}", importLeaseRef);
            }
         }

         return PHASES.phaseGetCompleteLeaseResult();
      } catch (Throwable thrown) {
         throw thrown;
      }
   }

   private void completeImportLease(Exception exception) {
      // Fire-and-forget variant for task completion or failure: submits a completion activity
      // carrying the exception, if any, and clears the reference so it runs only once.
      if (importLeaseRef != null) {
         logger.debug("Completing import lease {0} (exception: {1})", importLeaseRef, exception);
         CompleteHttpNfcLeaseActivity completionActivity =
               new CompleteHttpNfcLeaseActivity(importLeaseRef, exception, null);
         executor.submit(completionActivity);
         importLeaseRef = null;
      }
   }

   @SneakyThrows
   private void refreshImportLease(int progress) {
      // Reports only non-decreasing progress, and only after 30 seconds or a gain of at least 10.
      // Example: last report 40 at T; 45 at T+12s is skipped, 50 at T+12s is sent, 41 at T+31s is
      // sent. The progress call's result is not awaited.
      try {
         if (importLeaseRef == null) {
            logger.debug("Ovf import session: {0}. " +
                  "We are finished and already completed the lease, no need for refresh.", getEntityId());
            return;
         }

         if (progress < importLeaseProgress) {
            logger.warn("Recorded import lease progress {0} greater than current progress {1}",
                  importLeaseProgress, progress);
            return;
         }

         // Refresh only after 30 seconds have elapsed or progress has advanced by at least 10.
         long currentTimestamp = System.currentTimeMillis();
         if (currentTimestamp - importLeaseTimestamp < 30000
               && progress - importLeaseProgress < 10) {
            return;
         }

         logger.debug("Refreshing import lease with progress {0}", progress);

         try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {

            HttpNfcLease httpNfcLease = vcVimHandle.getManagedObject(HttpNfcLease.class,
                  importLeaseRef);

            logger.debug("Requesting update of lease {0} with progress {1}...",
                  importLeaseRef, progress);
            BlockingFuture<Void> future = new BlockingFuture<Void>();
            httpNfcLease.progress(progress, future);
            logger.debug("Requested update of lease {0} with progress {1}",
                  importLeaseRef, progress);

            // TODO Handle lease progress errors
         }

         importLeaseProgress = progress;
         importLeaseTimestamp = currentTimestamp;
      } catch (Throwable thrown) {
         throw thrown;
      }
   }

   @SneakyThrows
   private void queryImportLeaseState() {
      // Registers the lease state future that phaseGetImportLeaseStateResult reads.
      try {
         try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
            logger.debug("Requesting state of lease {0}...", importLeaseRef);
            HttpNfcLease httpNfcLease = vcVimHandle.getManagedObject(HttpNfcLease.class,
                  importLeaseRef);
            BlockingFuture<HttpNfcLease.State> future = new BlockingFuture<HttpNfcLease.State>();
            httpNfcLease.getState(future);
            registerFuture("getImportLeaseState", future);
            logger.debug("Requested state of lease {0}", importLeaseRef);
         }
      } catch (Throwable thrown) {
         throw thrown;
      }
   }

   @SneakyThrows
   private void queryImportLeaseError() {
      // Registers the lease error future that phaseGetImportLeaseErrorResult reads.
      try {
         try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
            logger.debug("Requesting error of lease {0}...", importLeaseRef);
            HttpNfcLease httpNfcLease = vcVimHandle.getManagedObject(HttpNfcLease.class,
                  importLeaseRef);
            BlockingFuture<Exception> future = new BlockingFuture<Exception>();
            httpNfcLease.getError(future);
            registerFuture("getImportLeaseError", future);
            logger.debug("Requested error of lease {0}", importLeaseRef);
         }
      } catch (Throwable thrown) {
         throw thrown;
      }
   }

   /**
    * Queries for information of the playing import lease.
    */
   private void queryImportLeaseInfo() {
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         logger.debug("Requesting info of lease {0}...", importLeaseRef);

         // Query for import lease info
         HttpNfcLease importLease = vcHandle.getManagedObject(HttpNfcLease.class, importLeaseRef);

         BlockingFuture<HttpNfcLease.Info> leaseInfoFuture = new BlockingFuture<>();
         importLease.getInfo(leaseInfoFuture);
         registerFuture("getImportLeaseInfo", leaseInfoFuture);

         logger.debug("Requested info of lease {0}", importLeaseRef);
      }
   }

   /**
    * Determines the frequency through which to query for the transfer state, based on the
    * general progress of the entire import.
    *
    * @return The interval to be waited before refreshing the transfer state.
    */
   private long getTransferStateRefreshMillis() {
      // By default, check every 10 seconds
      long transferCheckDelayMillis = 10000;

      // Transfer refresh interval by state: 60 s while waiting for parameters, 500 ms for
      // descriptor and bundle transfer, 10 s otherwise. In IMPORT_FILE_TRANSFER the first call
      // stamps startedDisksAtTimestamp, and the first 10 s after that use 1 s.
      ImportSessionTypes.State.Values importSessionState = importSession.getState().getEnumValue();

      switch (importSessionState) {
         case IMPORT_SELECTING_OVF_PARAMS:
            // Waiting for OVF parameters, so poll rarely
            transferCheckDelayMillis = 60000;
            break;

         case IMPORT_OVF_TRANSFER:
         case IMPORT_MSG_BUNDLES_TRANSFER:
            // These steps transfer metadata, so poll often
            transferCheckDelayMillis = 500;
            break;

         case IMPORT_FILE_TRANSFER:
            long now = System.currentTimeMillis();

            if (this.startedDisksAtTimestamp == 0) {
               this.startedDisksAtTimestamp = now;
            }

            if (now - startedDisksAtTimestamp < 10000) {
               // Intensely check the transfer state of the first 10 seconds
               transferCheckDelayMillis = 1000;
               break;
            }
      }

      return transferCheckDelayMillis;
   }

   public void postResultEvent(IntermediateResultListener<?> resultListener) {
      assert (resultListener != null);
      // Posts the session info converted with _convertTo under the listener's own result name.
      ImportSessionTypes.Info result =
                        importSession._convertTo(ImportSessionTypes.Info.class);
      String resultName = resultListener.getResultName();
      resultListener.onActivityEvent(
            this, new IntermediateResultActivityEvent<>(this, resultName, result));
      logger.debug("Posted event for result listener {0}", resultName);
   }

   private void refreshTransferState(boolean force) {
      refreshTransferState(force, null);
   }

   /**
    * Refresh the state of for the current transfer session, if:
    *     - the refresh interval has expired OR
    *     - caller forced a the refresh
    */
   private void refreshTransferState(boolean force, IntermediateResultListener<?> resultListener) {
      // With no transfer session a waiting query still gets an answer at once.
      if (transferSessionId == null) {
         logger.debug("Transfer session has been released, nothing to do");
         if (resultListener != null) {
            postResultEvent(resultListener);
         }
         return;
      }

      long now = System.currentTimeMillis();
      // Skipped while inside the state's refresh interval unless forced; e.g. 300 ms after a
      // refresh in IMPORT_OVF_TRANSFER the 500 ms interval has not passed.
      if (now - transferStateTimestamp < this.getTransferStateRefreshMillis() && !force) {
         return;
      }

      logger.debug("Refreshing transfer state for session {0}",
         transferSessionId);

      ResultAsyncCallbackFuture<List<TransferItemState>> itemStatesFuture =
            new ResultAsyncCallbackFuture<>(resultListener);
      transferService.getItemStates(transferSessionId, itemStatesFuture);
      // Query refreshes deliver only through the listener; the monitor's own refreshes register
      // the future and mark it pending so updateSessionFileInfo reads it on the next pass.
      if (resultListener == null) {
         registerFuture("getTransferItemStates", itemStatesFuture);
         refreshingTransferState = true;
         transferStateTimestamp = now;
         logger.trace("session {0}: set refreshingTransferState to true.", getEntityId());
      }
   }

   /**
    * Refresh the state of the copy disk tasks.
    *
    * @param force refresh even if the refresh interval has not expired yet
    */
   private void refreshCopyDiskTaskState(boolean force) {
      // Rate-limited like the transfer refresh; registers one task info future per copy task and
      // flags that new info is pending.
      if (CollectionUtils.isEmpty(diskTaskRefs)) {
         return;
      }
      long now = System.currentTimeMillis();
      if (now - copyDiskTaskStateTimestamp < this.getTransferStateRefreshMillis() && !force) {
         return;
      }

      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         for (ManagedObjectReference moRef: diskTaskRefs) {
            Task copyDiskTaskRef = (Task) vcHandle.createStub(moRef);
            BlockingFuture<TaskInfo> taskInfoFuture = new BlockingFuture<>();
            copyDiskTaskRef.getInfo(taskInfoFuture);
            registerFuture(
                  "copyDiskTaskInfo_" + moRef.getValue(), taskInfoFuture);
         }
      }
      refreshedCopyDiskTaskState = true;
      copyDiskTaskStateTimestamp = now;
   }

   private void releaseTransferSession() {
      // Submits the release and forgets the id; transferStates becomes empty, so monitor passes
      // treat transfer progress as absent.
      if (this.transferSessionId != null) {
         logger.debug("Releasing transfer session {0}", this.transferSessionId);
         ReleaseTransferSessionActivity releaseTransferSessionActivity =
            new ReleaseTransferSessionActivity(this.transferSessionId);
         executor.submit(releaseTransferSessionActivity);
         this.transferSessionId = null;
         this.transferStates = Collections.emptyList();
      }
   }

   private void releaseDownloadSession() {
      // Submits deletion once and clears the id; blank ids are ignored.
      if (StringUtils.isNotBlank(this.downloadSessionId)) {
         logger.debug("Releasing download session {0}", this.downloadSessionId);
         DeleteDownloadSessionActivity releaseDownloadSessionActivity =
            new DeleteDownloadSessionActivity(this.downloadSessionId);
         executor.submit(releaseDownloadSessionActivity);
         this.downloadSessionId = null;
      }
   }

   private void cancelDownloadSession() {
      // Cancels but keeps the id, so releaseDownloadSession can still delete the session
      // afterwards.
      if (this.downloadSessionId != null) {
         logger.debug("Cancelling download session {0}", this.downloadSessionId);
         CancelDownloadSessionActivity cancelDownloadSessionActivity =
            new CancelDownloadSessionActivity(this.downloadSessionId);
         executor.submit(cancelDownloadSessionActivity);
      }
   }

   private boolean isDiskFile(String fileName) {
      // Disk files by suffix, ignoring case: .vmdk and .iso.
      if (StringUtils.endsWithIgnoreCase(fileName, ".vmdk") ||
            StringUtils.endsWithIgnoreCase(fileName, ".iso")) {
         return true;
      }
      return false;
   }

   private void renew() {
      // Marks activity; isExpired measures from this time.
      timestamp = System.currentTimeMillis();
   }

   private boolean isExpired() {
      // Example: a 30 minute timeout is 1,800,000 ms, so a session last renewed 31 minutes ago is
      // expired.
      long now = System.currentTimeMillis();
      if ((now - timestamp) > sessionTimeOut) {
         return true;
      }
      return false;
   }

   private String getLocale() {
      // Falls back to the JVM default locale string, e.g. en_US.
      String locale = importParams.getLocale();
      if (locale == null) {
         locale = Locale.getDefault().toString();
      }
      return locale;
   }

   private boolean addOvfResultToSession(
      OvfResult<?> ovfResult, String resultName) {

      // Add warnings and set error state
      boolean failed = false;
      // All warnings are merged into one session warning; errors set the error state and the
      // method returns false so the caller stops.
      if (ovfResult.hasWarnings()) {
         logger.debug("{0}.warnings = {1}", resultName, ovfResult.getWarnings());
         OvfWarning ovfWarning = OvfParseErrorFactory.asOvfParseWarning(ovfResult.getWarnings());
         addWarning(ovfWarning);
      }
      if (ovfResult.hasErrors()) {
         failed = true;
         logger.error("{0}.errors = {1}", resultName, ovfResult.getErrors());
         setErrorStateForOvfIssues(ovfResult.getErrors());
      }
      return !failed;
   }

   private URI getOvfDescriptorUrlForLibraryItem(List<FileTypes.Info> preparedFileList) {
      // The first .ovf file wins; a null download URI or no .ovf file gives null.
      for(FileTypes.Info fileInfo : preparedFileList) {
         if (StringUtils.endsWithIgnoreCase(fileInfo.getName(), ".ovf")) {
            URI transferUri = fileInfo.getDownloadEndpoint().getUri();
            if (transferUri == null) {
               logger.warn("Content library returned an empty transfer URL for library item {0}",
                  this.importParams.getContentLibraryItem());
               return null;
            }

            return transferUri;
         }
      }
      return null;
   }

   // Callback for transfer item state queries that can also notify an intermediate result listener
   private class ResultAsyncCallbackFuture<T> extends AsyncCallbackFuture<T> {
      /**
       * Null for the monitor's own refreshes; set when a query is waiting for the reply.
       */
      private final IntermediateResultListener<?> resultListener;

      public ResultAsyncCallbackFuture(IntermediateResultListener<?> resultListener) {
         this.resultListener = resultListener;
      }

      @Override
      public void onResult(T result) {
         // With a waiting query the states are applied at once as pre-retrieved data and the
         // updated info is posted.
         super.onResult(result);
         if (resultListener != null) {
            updateSessionFileInfo((List<TransferItemState>)result);
            postResultEvent(resultListener);
         }
      }

      @Override
      public void onError(RuntimeException e) {
         // A waiting query still gets a reply. Failures after the transfer session was released,
         // or NotFound, are only logged; any other failure fails the session.
         super.onError(e);
         if (resultListener != null) {
            postResultEvent(resultListener);
         }
         // The transfer session may already have been released. In that case the
         // failure is only logged and doesn't move the import session to the error state.
         if (transferSessionId != null && !(e instanceof NotFound)) {
            logger.error(e, "Refresh of transfer state for session {0} failed with unexpected error.",
                  transferSessionId);
            setErrorStateInternalServerError(e);
         } else {
            logger.debug("Refresh of transfer state for session failed due to the transfer session doesn't "
                  + "exist. This error is ingored.");
         }
      };
   }

   private boolean isDone() {
      // Completed and error states count as done.
      ImportSessionTypes.State state = importSession.getState();
      if (!ImportSessionTypes.State.IMPORT_COMPLETED.equals(state) &&
            !ImportSessionTypes.State.IMPORT_ERROR.equals(state)) {
         return false;
      } else {
         return true;
      }
   }

   private TryInstantiateInput getTryInstantiateInput() {
      // Bundles the session info and parsed inputs so a try-instantiate can run outside this
      // activity.
      ImportSessionTypes.Info importSessionInfo =
         importSession._convertTo(ImportSessionTypes.Info.class);
      return new TryInstantiateInput(importSessionInfo, importParams,
         targetInfo, ovfDescriptor, ovfEnvelope, auxiliaryData);
   }

   @Override
   public void validate() {
      logger.debug("Validating target...");
      // Resource pool targets only: each object's getName is called just to surface
      // ManagedObjectNotFound, which becomes NotFound; host and folder are checked only when their
      // ids are given. Other target types are not checked.
      if (targetInfo.isResourcePoolTarget()) {
         ManagedObjectReference branchRefMoRef =
            IdUtils.getMoRef(targetInfo.getTargetId());

         ResourcePool branchObj = null;
         HostSystem hostSystemObj = null;
         Folder folderObj = null;
         try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
            VcInventory vcInventory = vcVimHandle.getInventory();
            branchObj = vcInventory.getResourcePool(branchRefMoRef);
            if (StringUtils.isNotEmpty(targetInfo.getHostSystemId())) {
               ManagedObjectReference hostSystemMoRef =
                     IdUtils.getMoRef(targetInfo.getHostSystemId());
               hostSystemObj = vcInventory.getHostSystem(hostSystemMoRef);
            }

            if (StringUtils.isNotEmpty(targetInfo.getFolderId())) {
               ManagedObjectReference folderMoRef = IdUtils.getMoRef(targetInfo.getFolderId());
               folderObj = vcInventory.getFolder(folderMoRef);
            }
         }

         try {
            // Throws ManagedObjectNotFound if the resource pool doesn't exist.
            branchObj.getName();
         } catch (ManagedObjectNotFound e) {
            logger.error("Resource pool not found. ID: {0}", targetInfo.getTargetId());
            throw new VapiErrorBuilder(NotFound.class)
               .append(MessageKeys.object_not_found, targetInfo.getTargetId())
               .build();
         }

         try {
            if (hostSystemObj != null) {
               hostSystemObj.getName();
            }
         } catch (ManagedObjectNotFound e) {
            logger.error("HostSystme not found. ID: {0}", targetInfo.getHostSystemId());
            throw new VapiErrorBuilder(NotFound.class)
            .append(MessageKeys.object_not_found, targetInfo.getHostSystemId())
            .build();
         }

         try {
            if (folderObj != null) {
               folderObj.getName();
            }
         } catch (ManagedObjectNotFound e) {
            logger.error("Folder not found. ID: {0}", targetInfo.getFolderId());
            throw new VapiErrorBuilder(NotFound.class)
            .append(MessageKeys.object_not_found, targetInfo.getFolderId())
            .build();
         }
      }
      logger.debug("Finished Validating target...");
   }

   /**
    * Returns the maximum number of retries; OVA sources get more retries than others.
    */
   private int getMaxRetries() {
      // OVA sources get 10 retries, others 5; callers test retryCount++ < max, so 5 means retries
      // at counts 0 through 4.
      if (isSourceOva) {
         return 10;
      }

      return 5; // Default
   }

}
