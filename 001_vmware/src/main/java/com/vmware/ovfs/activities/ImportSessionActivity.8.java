package com.vmware.ovfs.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.util.StringUtil;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.activities.events.IntermediateExceptionActivityEvent;
import com.vmware.ovfs.activities.events.IntermediateResultActivityEvent;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.events.OvfEventType;
import com.vmware.ovfs.events.VcEventHelper;
import com.vmware.ovfs.hwconfig.PrefetchForTargetActivity;
import com.vmware.ovfs.impl.OvfParseErrorFactory;
import com.vmware.ovfs.impl.OvfServerErrorFactory;
import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.ovfs.util.OvfFaultUtil;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.ExceptionConverter;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfFileInfo;
import com.vmware.vcenter.ovf.VcenterGuestCustomization;
import com.vmware.vcenter.ovf.VcenterGuestCustomizationParams;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.events.ActivityEventListener;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.fault.OvfImportFailed;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ImportSessionActivity extends SimpleTaskActivity<Void> implements SimpleActivityValidator, AuditableSimpleActivity<Void> {

    private static final Logger logger = LoggerHelper.getLogger(ImportSessionActivity.class);

    private static final ImportSessionActivity PHASES =
            Phases.of(ImportSessionActivity.class);

    @Autowired
    private SimpleActivityExecutor executor;

    @Autowired
    private VcVimHandleFactory vcVimHandleFactory;

    @Autowired
    VcEventHelper vcEventHelper;

    private TargetInfo targetInfo;

    private ImportSessionTypes.CreateSpec importParams;

    private ManagedObjectReference importLeaseRef;

    private int importLeaseProgress;

    private transient long importLeaseTimestamp;

    private ImportSessionTypes.Info importSession;

    private String ovfDescriptor;

    private transient EnvelopeElement ovfEnvelope;

    private String hardwareConfigToken;

    private VAppTree vappTree;

    private List<ManagedObjectReference> diskTaskRefs;

    private List<Structure> instantiationParams;

    private String libraryItemName = "", libraryName = "", libraryId = "";

    private transient volatile ActivityEventListener resultListener;

    // Customization

    private void applyVAppCustomization(VAppTree vappTree,
            Map<String, VcenterGuestCustomization> customizationMap,
            Collection<String> customizationActivityIds,
            Stack<String> currentPrefix) {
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

        currentPrefix.push(entityId);
        for (VAppTree v : vappTree.getChildren()) {
            applyVAppCustomization(v, customizationMap, customizationActivityIds, currentPrefix);
        }
        currentPrefix.pop();
    }

    public Phase phaseGetUpdateStartupResult(Collection<String> entitiesWithStartSet) {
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
        if (customizationParams != null) {
            applyVAppCustomization(vappTree,
                                   customizationParams.getCustomizations(),
                                   vmsToCustomizeVapiIds, new Stack<>());
        }
        return PHASES.phaseGetCustomizationResults(vmsToCustomizeVapiIds);
    }

    public Phase phaseGetCustomizationResults(Collection<String> vmsToCustomizeVapiIds) {

        Map<String, Boolean> customizationResult = importSession.getCustomizationResults();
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
            String type = vappTree != null?vappTree.getVapiId().split(":")[0]:null;
            String name = vappTree != null?vappTree.getName():null;
            vcEventHelper.postDeployEvent(OvfEventType.DEPLOY_FAILURE_EVENT, type, name,
                    libraryName, libraryId,
                    libraryItemName, importParams.getContentLibraryItem(),
                    Event.EventSeverity.error);
        }
    }

    private void createImportSession(List<OvfFileInfo> files) {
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
        executor.submit(prefetchActivity);
    }


    private void setErrorStateForOvfIssues(Collection<OvfIssue> ovfIssues) {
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
        OvfError ovfError = OvfServerErrorFactory.asOvfServerError(error);
        OvfImportFailed exception = OvfFaultUtil.createImportFaultFromApiError(error);
        setErrorState(exception, Collections.singletonList(ovfError));
    }

    private void setErrorState(OvfImportFailed exception,
            Collection<OvfError> ovfErrors) {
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
        logger.error(t, "OVF import session {0} failed with internal error.",
                getEntityId());
        com.vmware.vapi.std.errors.Error error = OvfUnexpectedErrorFactory.asVapiError(t);
        setErrorState(error);
    }

    private void setErrorStateInternalServerErrorNoMessage() {
        com.vmware.vapi.std.errors.Error error = OvfUnexpectedErrorFactory.noMessageVapiError();
        setErrorState(error);
    }

    private void setErrorStateImportLeaseNotFound() {
        logger.error("Import lease {0} not found", this.importLeaseRef);
        com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(ServiceUnavailable.class)
                .append(MessageKeys.import_lease_not_found)
                .build();
        setErrorState(error);
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);

        if (importSession != null) {
            importSession.setProgress(progress);
        }
    }

    @Override
    public Phase finish(Throwable e) {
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
        releaseTransferSession();
        completeImportLease(null);
        releaseDownloadSession();
        super.completeTask(result);
    }

    @Override
    public void failTask(MethodFault error) {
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

    private void cancelCopyDiskTasks() {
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
            throw rethrow$(thrown);
        }
    }

    private Phase completeImportLease() {
        try {
            if (importLeaseRef != null) {
                try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
                    logger.debug("Requesting completion of lease {0}...", importLeaseRef);
                    HttpNfcLease httpNfcLease = (HttpNfcLease) vcVimHandle.getManagedObject(HttpNfcLease.class,
                            importLeaseRef);
                    BlockingFuture<Void> future = new BlockingFuture<Void>();
                    httpNfcLease.complete(future);
                    registerFuture("exportLeaseComplete", future);
                    logger.debug("Requested completion of lease {0}", importLeaseRef);
                }
            }

            return PHASES.phaseGetCompleteLeaseResult();
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    private void completeImportLease(Exception exception) {
        if (importLeaseRef != null) {
            logger.debug("Completing import lease {0} (exception: {1})", importLeaseRef, exception);
            CompleteHttpNfcLeaseActivity completionActivity =
                    new CompleteHttpNfcLeaseActivity(importLeaseRef, exception, null);
            executor.submit(completionActivity);
            importLeaseRef = null;
        }
    }

    private void refreshImportLease(int progress) {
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

                HttpNfcLease httpNfcLease = (HttpNfcLease) vcVimHandle.getManagedObject(HttpNfcLease.class,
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
            throw rethrow$(thrown);
        }
    }

    private void queryImportLeaseState() {
        try {
            try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
                logger.debug("Requesting state of lease {0}...", importLeaseRef);
                HttpNfcLease httpNfcLease = (HttpNfcLease) vcVimHandle.getManagedObject(HttpNfcLease.class,
                        importLeaseRef);
                BlockingFuture<HttpNfcLease.State> future = new BlockingFuture<HttpNfcLease.State>();
                httpNfcLease.getState(future);
                registerFuture("getImportLeaseState", future);
                logger.debug("Requested state of lease {0}", importLeaseRef);
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    private void queryImportLeaseError() {
        try {
            try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
                logger.debug("Requesting error of lease {0}...", importLeaseRef);
                HttpNfcLease httpNfcLease = (HttpNfcLease) vcVimHandle.getManagedObject(HttpNfcLease.class,
                        importLeaseRef);
                BlockingFuture<Exception> future = new BlockingFuture<Exception>();
                httpNfcLease.getError(future);
                registerFuture("getImportLeaseError", future);
                logger.debug("Requested error of lease {0}", importLeaseRef);
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

}
