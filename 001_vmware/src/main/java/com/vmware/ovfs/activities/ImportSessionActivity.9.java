package com.vmware.ovfs.activities;

import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.ovf.OvfResult;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfAuxiliaryData;
import com.vmware.ovfs.activities.events.IntermediateResultActivityEvent;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.activities.state.TryInstantiateInput;
import com.vmware.ovfs.impl.OvfParseErrorFactory;
import com.vmware.ovfs.util.IntermediateResultListener;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.ovf.OvfWarning;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.events.ActivityEventListener;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Activity to manage execution of an import session.
 *
 */
@TransientActivity
public class ImportSessionActivity
        extends SimpleTaskActivity<Void> 
        implements SimpleActivityValidator, AuditableSimpleActivity<Void>{
    private static final Logger logger = LoggerHelper.getLogger(ImportSessionActivity.class);

    private int sessionTimeOut;
    
    /* Autowired dependencies */

    @Autowired
    private SimpleActivityExecutor executor;

    @Autowired
    private VcVimHandleFactory vcVimHandleFactory;

    @Autowired
    @Qualifier("ovfTransferService")
    private TransferService transferService;

    /* Activity params */

    private TargetInfo targetInfo;

    private ImportSessionTypes.CreateSpec importParams;

    /*
     * Ref to HttpNfcLease for this import session
     */
    private ManagedObjectReference importLeaseRef;

    /* State information */

    /*
     * Session info
     */
    private ImportSessionTypes.Info importSession;

    /*
     * The OVF descriptor handed on to instantiation, kept as a String.
     */
    private String ovfDescriptor;



    /*
     * EnvelopeElement represents the import OVF descriptor.
     *
     * Transient, so it is not serialized with the session data.
     */
    private transient EnvelopeElement ovfEnvelope;

    /*
     * Auxiliary OVF data handed on to instantiation.
     */
    private OvfAuxiliaryData auxiliaryData;


    /*
     * Id of the transfer session; null once the session has been released.
     */
    private String transferSessionId;

    /*
     * List of transfer item states in current transfer session.
     */
    private volatile List<TransferItemState> transferStates;

    /*
     * Timestamp of the first refresh-interval lookup in state
     * IMPORT_FILE_TRANSFER. The transfer state is polled more often during
     * the first 10 seconds after it.
     */
    private transient long startedDisksAtTimestamp;

    /*
     * Timestamp of the last transferState update.
     */
    private transient long transferStateTimestamp;

    /*
     * Timestamp of the last copyDiskTaskState update.
     */
    private transient long copyDiskTaskStateTimestamp;

    private List<ManagedObjectReference> diskTaskRefs;

    /*
     * List of files prepared by the download session.
     */
    List<FileTypes.Info> preparedFileList;

    /*
     * Id of the download session, if any.
     */
    String downloadSessionId = null;


    /*
     * Flag to indicate if the transfer state is currently being refreshed.
     */
    private volatile boolean refreshingTransferState;

    private boolean refreshedCopyDiskTaskState;

    private boolean isSourceOva = false;

    /* Not saved as state data */

    private transient long timestamp = System.currentTimeMillis();

    /**
     * ActivityEventListener for result call back
     */
    private transient volatile ActivityEventListener resultListener;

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
        if (transferSessionId == null) {
            logger.debug("Transfer session has been released, nothing to do");
            if (resultListener != null) {
                postResultEvent(resultListener);
            }
            return;
        }

        long now = System.currentTimeMillis();
        if (now - transferStateTimestamp < this.getTransferStateRefreshMillis() && !force) {
            return;
        }

        logger.debug("Refreshing transfer state for session {0}",
            transferSessionId);

        ResultAsyncCallbackFuture<List<TransferItemState>> itemStatesFuture =
               new ResultAsyncCallbackFuture<>(resultListener);
        transferService.getItemStates(transferSessionId, itemStatesFuture);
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
        if (StringUtils.isNotBlank(this.downloadSessionId)) {
            logger.debug("Releasing download session {0}", this.downloadSessionId);
            DeleteDownloadSessionActivity releaseDownloadSessionActivity =
                new DeleteDownloadSessionActivity(this.downloadSessionId);
            executor.submit(releaseDownloadSessionActivity);
            this.downloadSessionId = null;
        }
    }

    private void cancelDownloadSession() {
        if (this.downloadSessionId != null) {
            logger.debug("Cancelling download session {0}", this.downloadSessionId);
            CancelDownloadSessionActivity cancelDownloadSessionActivity =
                new CancelDownloadSessionActivity(this.downloadSessionId);
            executor.submit(cancelDownloadSessionActivity);
        }
    }

    private boolean isDiskFile(String fileName) {
        if (StringUtils.endsWithIgnoreCase(fileName, ".vmdk") ||
                StringUtils.endsWithIgnoreCase(fileName, ".iso")) {
            return true;
        }
        return false;
    }

    private void renew() {
        timestamp = System.currentTimeMillis();
    }

    private boolean isExpired() {
        long now = System.currentTimeMillis();
        if ((now - timestamp) > sessionTimeOut) {
            return true;
        }
        return false;
    }

    private String getLocale() {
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
        private final IntermediateResultListener<?> resultListener;

        public ResultAsyncCallbackFuture(IntermediateResultListener<?> resultListener) {
            this.resultListener = resultListener;
        }

        @Override
        public void onResult(T result) {
            super.onResult(result);
            if (resultListener != null) {
                updateSessionFileInfo((List<TransferItemState>)result);
                postResultEvent(resultListener);
            }
        }

        @Override
        public void onError(RuntimeException e) {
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
        ImportSessionTypes.State state = importSession.getState();
        if (!ImportSessionTypes.State.IMPORT_COMPLETED.equals(state) &&
                !ImportSessionTypes.State.IMPORT_ERROR.equals(state)) {
            return false;
        } else {
            return true;
        }
    }

    private TryInstantiateInput getTryInstantiateInput() {
        ImportSessionTypes.Info importSessionInfo =
            importSession._convertTo(ImportSessionTypes.Info.class);
        return new TryInstantiateInput(importSessionInfo, importParams,
            targetInfo, ovfDescriptor, ovfEnvelope, auxiliaryData);
    }

    @Override
    public void validate() {
        logger.debug("Validating target...");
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
        if (isSourceOva) {
           return 10;
        }

        return 5; // Default
    }
}
