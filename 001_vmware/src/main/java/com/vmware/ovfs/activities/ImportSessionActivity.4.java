package com.vmware.ovfs.activities;
import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.ovf.MsgBundle;
import com.vmware.ovf.OvfResult;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfAuxiliaryData;
import com.vmware.ovfs.OvfAuxiliaryDataImpl;
import com.vmware.ovfs.OvfManager;
import com.vmware.ovfs.OvfValidateContext;
import com.vmware.ovfs.OvfValidateContextImpl;
import com.vmware.ovfs.OvfValidateResult;
import com.vmware.ovfs.activities.state.DiskItem;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.handler.ConfigHandler;
import com.vmware.ovfs.handler.ConfigHandlerCollection;
import com.vmware.ovfs.hwconfig.PrefetchForTargetActivity;
import com.vmware.ovfs.util.ChecksumInfo;
import com.vmware.ovfs.util.HttpUtil;
import com.vmware.ovfs.util.LibraryItemServiceUtil;
import com.vmware.ovfs.util.TransferServiceUtil;
import com.vmware.transfer.TransferItemState;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfInfo;
import com.vmware.vcenter.ovf.OvfMessage;
import com.vmware.vcenter.ovf.OvfWarning;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.vim.FileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ImportSessionActivity
        extends SimpleTaskActivity<Void>
        implements SimpleActivityValidator, AuditableSimpleActivity<Void> {

    private static final Logger logger = LoggerHelper.getLogger(ImportSessionActivity.class);

    private static final ImportSessionActivity PHASES = Phases.of(ImportSessionActivity.class);

    private static final List<Pair<String, String>> auxiliaryFiles;

    @Autowired
    private SimpleActivityExecutor executor;
    @Autowired
    private OvfManager ovfManager;
    @Autowired
    private VcVimHandleFactory vcVimHandleFactory;
    @Autowired
    private TransferServiceUtil transferUtil;
    @Autowired
    private LibraryItemServiceUtil libraryItemUtil;
    @Autowired
    private HttpUtil httpUtil;
    @Autowired
    private ConfigHandlerCollection configHandlers;

    private TargetInfo targetInfo;
    private ImportSessionTypes.CreateSpec importParams;
    private String ovfDescriptor;
    private transient EnvelopeElement ovfEnvelope;
    private Map<String,ChecksumInfo> manifestMap = null;
    private String hardwareConfigToken;
    private OvfValidateContext validateTargetContext;
    private OvfValidateResult validateTargetResult;
    private OvfAuxiliaryData auxiliaryData;
    private Map<String, String> externalMsgBundleFileRefs;
    private volatile List<TransferItemState> transferStates;
    private List<DiskItem> diskItems;
    private List<ManagedObjectReference> diskTaskRefs;
    private int copyDiskProgress = -1;
    List<FileTypes.Info> preparedFileList;
    private boolean isSourceOva = false;

    private int retryCount;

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

        if (auxiliaryData == null) {
            auxiliaryData = new OvfAuxiliaryDataImpl(baseName, manifestBytes, certificateBytes);
        }

        logger.debug("Retrieved auxiliary files from {0}", baseName);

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
        PrefetchForTargetActivity prefetchHardwareConfig = new PrefetchForTargetActivity(hardwareConfigToken, targetInfo);
        Future<?> prefetchFuture = executor.submit(prefetchHardwareConfig);
        registerFuture("prefetchHardwareConfig", prefetchFuture);
        logger.debug("Requested prefetching of hardware config");

        return PHASES.phaseInitiateValidateTarget();
    }

    public Phase phaseInitiateValidateTarget() {
        validateTargetContext = new OvfValidateContextImpl(ovfEnvelope, targetInfo, auxiliaryData);
        validateTargetResult = new OvfValidateResult();
        return validateTarget(0);
    }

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

    public Phase phaseValidateTargetGetResult(int configHandlerIndex) {
        logger.debug("Getting validate target result");

        List<ConfigHandler> cfgHandlers = configHandlers.getConfigHandlersPostScaleout();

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
            throw rethrow$(thrown);
        }
    }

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
}
