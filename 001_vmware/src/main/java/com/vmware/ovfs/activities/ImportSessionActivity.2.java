package com.vmware.ovfs.activities;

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
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.ovfs.util.HttpUtil;
import com.vmware.ovfs.util.TransferServiceUtil;
import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.ovf.OvfFileInfo;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@TransientActivity
public class ImportSessionActivity extends SimpleTaskActivity<Void>
                              implements SimpleActivityValidator,
                                         AuditableSimpleActivity<Void> {

    private static final Logger logger = LoggerHelper.getLogger(ImportSessionActivity.class);

    private static final ImportSessionActivity PHASES = Phases.of(ImportSessionActivity.class);

    /**
     * URI schemes accepted for a pull source.
     */
    private static final List<String> VALID_PULL_SCHEMES = Arrays.asList("http", "https");

    @Autowired
    @Qualifier("ovfTransferService")
    private TransferService transferService;

    @Autowired
    private TransferServiceUtil transferUtil;

    @Autowired
    @Qualifier("ovfLibraryItem")
    private Item libraryItem;

    @Autowired
    @Qualifier("ovfDownloadSession")
    private DownloadSession downloadSession;

    @Autowired
    @Qualifier("ovfDownloadSessionFile")
    private File downloadSessionFile;

    @Autowired
    @Qualifier("ovfVapiStorage")
    private Storage storage;

    @Autowired
    @Qualifier("ovfLibrary")
    private Library library;

    @Autowired
    private HttpUtil httpUtil;

    private ImportSessionTypes.CreateSpec importParams;

    /**
     * Progress passed along when the import lease is refreshed.
     */
    private int importLeaseProgress;

    private String transferSessionToken;

    private String transferSessionId;

    private volatile List<TransferItemState> transferStates;

    List<FileTypes.Info> preparedFileList;

    String downloadSessionId = null;

    private Map<String, StorageTypes.Info> storageInfos;

    private boolean isSourceOva = false;

    private boolean isPush = false;

    private boolean isPull = false;

    private boolean pushManifest = false;

    private boolean pushCertificate = false;

    private int retryCount;

    private String sourceSslThumbprint;

    // Library information of the imported library item
    private String libraryItemName = "";
    private String libraryName = "";
    private String libraryId = "";

    private boolean isValidPullSource(URI pullSource) {
        String scheme = pullSource.getScheme();
        if (scheme != null) { scheme = scheme.toLowerCase(Locale.ENGLISH); }
        return VALID_PULL_SCHEMES.contains(scheme);
    }

    private Phase getLibraryItem() {
        String clItemId = importParams.getContentLibraryItem();

        logger.debug("Requesting library item {0}...", clItemId);
        AsyncCallbackFuture<ItemModel> asyncCallback = new AsyncCallbackFuture<>();
        libraryItem.get(clItemId, asyncCallback);
        registerFuture("getLibraryItem", asyncCallback);
        logger.debug("Requested library item {0}", clItemId);

        return PHASES.phaseGetLibraryItemResult();
    }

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
                if (pushManifest) {
                    manifestTransferItem = transferUtil.createManifestTransferItemByPush();
                }
                if (pushCertificate) {
                    certificateTransferItem = transferUtil.createCertificateTransferItemByPush();
                }
            }
        }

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
            if (ImportSessionTypes.SourceType.PUSH_SOURCE.equals(importParams.getSourceType())) {
                Map<String, String> msgBundles = Collections.emptyMap();
                fileInfos = transferUtil.getOvfFileInfoForImport(transferStates, msgBundles, isSourceOva);
            } else {
                fileInfos = Collections.emptyList();
            }

            createImportSession(fileInfos);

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
            if (isOptimizedRemotePublishOn(lib)) {
                return finish(VapiErrorBuilder.build(com.vmware.vapi.std.errors.InvalidArgument.class, MessageKeys.instantiate_not_supported_for_library_optimized_for_remote_publish.getLocalizable()));
            }

            this.libraryName = lib.getName();
            this.libraryId = lib.getId();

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

    private boolean isOptimizedRemotePublishOn(LibraryModel lib) {
        if (lib.getOptimizationInfo() != null && Boolean.TRUE.equals(lib.getOptimizationInfo().getOptimizeRemotePublishing())) {
            return true;
        }
        return false;
    }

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
            refreshImportLease(importLeaseProgress);

            return listPreparedFiles(shouldPrepareDisks).delayInMs(5 * 1000); // 5 seconds
        }

        if(shouldPrepareDisks) {
            String libraryItemRegion = storageInfos.values().iterator().next().getStorageUris().get(0).getScheme();

            // "ds" is the scheme of datastore storage URIs
            if ("ds".equals(libraryItemRegion)) {
                return getTargetDiskBackingInfo();
            } else {
                return configureTransferSession();
            }
        } else {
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

}
