package com.vmware.ovfs.activities;
import com.vmware.ovf.OvfCertificate;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfImportResult;
import com.vmware.ovfs.OvfManager;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.activities.state.OvfTransferItem;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.ovfs.util.ChecksumInfo;
import com.vmware.ovfs.util.TransferServiceUtil;
import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferEndpointState;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferStatus;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.nsx.impl.OvfImportExportImpl;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.ovf.NetworkMappingParams;
import com.vmware.vcenter.ovf.OvfFileInfo;
import com.vmware.vcenter.ovf.SourceNetwork;
import com.vmware.vcenter.vdcs.NicModel;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vcenter.vdcs.VmNetworkingModel;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.vim.OvfConsumer;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.Timedout;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity that drives and monitors an OVF import session.
 */
@TransientActivity
public class ImportSessionActivity extends SimpleTaskActivity<Void>
        implements SimpleActivityValidator, AuditableSimpleActivity<Void> {

    private static final Logger logger = LoggerHelper.getLogger(ImportSessionActivity.class);

    private static final ImportSessionActivity PHASES =
            Phases.of(ImportSessionActivity.class);

    @Autowired
    private OvfManager ovfManager;

    @Autowired
    private TransferServiceUtil transferUtil;

    @Autowired
    private OvfImportExportImpl nsxOvfImportExport;

    private TargetInfo targetInfo;
    private ImportSessionTypes.CreateSpec importParams;
    private ImportSessionTypes.Info importSession;
    private String ovfDescriptor;
    private transient EnvelopeElement ovfEnvelope;
    private Map<String,ChecksumInfo> manifestMap = null;
    private OvfCertificate ovfCertificate = null;
    private Map<String, String> externalMsgBundleFileRefs;
    private VAppTree vappTree;
    private String transferSessionId;
    private Map<String, OvfTransferItem> importFileItems;
    private volatile List<TransferItemState> transferStates;
    private transient long startedDisksAtTimestamp;
    private List<ManagedObjectReference> diskTaskRefs;
    private int copyDiskProgress = -1;
    private boolean deleteRequested;
    private volatile boolean refreshingTransferState;
    private boolean refreshedCopyDiskTaskState;
    private boolean isSourceOva = false;
    private List<Structure> instantiationParams;
    private OvfConsumer.OstNode instantiationOstNode;
    private int retryCount;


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
            case IMPORT_FILE_TRANSFER:
                // IMPORT_FILE_TRANSFER is the state where we'll get the OVF descriptor file
                // let's check if it's available
                // if it is, parsing and the manifest and certificate checks follow in their own phases
                if (ovfDescriptor == null) {
                    ovfDescriptor = getOvfDescriptor();
                }
                //if we still lack what we need after the maximum number of retries we fail this phase
                if (ovfDescriptor != null && ovfEnvelope == null){
                    return PHASES.phaseParseOvfDescriptor();
                } else if (ovfEnvelope != null && (manifestMap == null || ovfCertificate == null)){
                    return PHASES.phaseCheckManifestCertificate();
                } else {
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
            case IMPORT_FILE_UPLOADING:
            case IMPORT_FILE_POSTPROCESSING:
                final boolean[] allDoneRef = {true};
                final int progress;
                if (this.transferSessionId != null && !transferStates.isEmpty()) {
                    // think that we won't ever get an error while getting transfer session progress, but let's log
                    try {
                        int targetTransferProgress = transferUtil.getTargetTransferProgress(transferStates);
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
        if (!refreshingTransferState && preRetrievedResult == null) {
            return;
        }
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
            if (transferUtil.isTransferError(transferStates)) {
                com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(ServiceUnavailable.class)
                        .append(MessageKeys.transfer_failed,
                                new Object[]{transferUtil.getTransferErrorMessage(transferStates)}).build();
                transferUtil.logTransferError(transferStates);
                setErrorState(error);
                return;
            }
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
            OvfImportResult<VAppTree> result = this.<OvfImportResult<VAppTree>> getFutureResult("createVAppTree");
            if(result.hasErrors()) {
                logger.error("createVAppTree failed", new Object[]{});
                setErrorStateForOvfIssues(result.getErrors());
                return PHASES.phaseMonitorSession();
            }
            logger.debug("Got vApp tree; OvfImportResult = {0}", result);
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
        Map<String,String> networkMap = getNetworkMap(networkMappingParams);
        updateNicConnections(vappTree, networkMap);
        logger.debug("Setting up networking: {0}", networkMap);
        Future<Void> future = nsxOvfImportExport.setupNetworkingFromOvf("", ovfDescriptor, networkMap);
        this.registerFuture("setupNetworking",future);
        logger.debug("Requested setup of networking", new Object[] {});
        return PHASES.phaseGetSetupNetworkingResult();
    }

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

}
