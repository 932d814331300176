/*
 * Implements the probe variant of the OVF import session API on top of an activity executor.
 * Creating a session submits a CreateImportSessionActivity with probe target info, using the
 * client token as the activity URI. Reads and deletes post named request events to the running
 * ImportSessionActivity through the executor rather than starting new work. A read passes an
 * IntermediateResultListener, whose future completes with the import session info, which is then
 * mapped to the probe types. tryInstantiate submits its own activity and unwraps the validation
 * result, and every method reports back only through the AsyncContext it is given.
 */
package com.vmware.ovfs.impl;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.activities.CreateImportSessionActivity;
import com.vmware.ovfs.activities.ImportSessionActivity;
import com.vmware.ovfs.activities.TryInstantiateImportActivity;
import com.vmware.ovfs.activities.events.RequestStateActivityEvent;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.params.OvfTryInstantiateResult;
import com.vmware.ovfs.util.IntermediateResultListener;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.ovf.ProbeImportSessionProvider;
import com.vmware.vcenter.ovf.ProbeImportSessionTypes;
import com.vmware.vcloud.activity.events.ActivityEventListener;
import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityResultTransformer;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.util.VdcsFutureCallback;
import com.vmware.vdcs.util.VdcsFutureResultCallback;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service that creates import probe sessions as activities and exposes them
 * through the probe import session API.
 */
public class OvfProbeImportServiceImpl implements ProbeImportSessionProvider {

    private static final Logger logger =
            LoggerHelper.getLogger(OvfProbeImportServiceImpl.class);

    @Autowired
    private SimpleActivityExecutor executor;

    @Autowired
    private ListenableFutureFactory futureFactory;

    /**
     * {@inheritDoc}
     */
    public void createProbeImportSession(
            String clientToken,
            Structure spec,
            AsyncContext<String> asyncContext) {

        // A null or empty token is replaced by a freshly generated one. A supplied token is
        // validated first, and an invalid one is reported to the caller without starting any
        // activity.
        if (StringUtils.isEmpty(clientToken)) {
            clientToken = ActivityUtils.newClientToken();
        } else {
            com.vmware.vapi.std.errors.Error error = VdcsUtil.validateClientToken(clientToken);
            if (error != null) {
                asyncContext.setError(error);
                return;
            }
        }

        logger.debug("Starting OVF import probe session using token {0}",
                new Object[]{clientToken});

        // The generic Structure is converted to the import create spec. The probe target info and
        // the token, turned into a URI, go into the new activity.
        ImportSessionTypes.CreateSpec importParameters =
                spec._convertTo(ImportSessionTypes.CreateSpec.class);
        TargetInfo targetInfo = TargetInfo.probe();
        CreateImportSessionActivity
                activity = new CreateImportSessionActivity(
                URI.create(clientToken), targetInfo, importParameters);
        // The method returns right after submitting. VdcsFutureCallback later forwards the
        // activity's string result, or its failure, to the async context.
        ListenableFuture<String> future = executor.submit(activity);
        Futures.addCallback(future, new VdcsFutureCallback<>(asyncContext));
    }

    /**
     * Each of the four import states maps to its probe counterpart. Any other state is logged and
     * reported as PROBE_IMPORT_ERROR, so the result is always one of those four probe states.
     */
    private ProbeImportSessionTypes.State convertState(
            ImportSessionTypes.State importState) {
        switch (importState.getEnumValue()) {
        case IMPORT_OVF_TRANSFER:
            return ProbeImportSessionTypes.State.PROBE_IMPORT_OVF_TRANSFER;

        case IMPORT_MSG_BUNDLES_TRANSFER:
            return ProbeImportSessionTypes.State.PROBE_IMPORT_MSG_BUNDLES_TRANSFER;

        case IMPORT_SELECTING_OVF_PARAMS:
            return ProbeImportSessionTypes.State.PROBE_IMPORT_SELECTING_OVF_PARAMS;

        case IMPORT_ERROR:
            return ProbeImportSessionTypes.State.PROBE_IMPORT_ERROR;

        default:
            logger.error("Unexpected import state {0}, will default to {1}",
                    new Object[]{importState, ProbeImportSessionTypes.State.PROBE_IMPORT_ERROR});
            return ProbeImportSessionTypes.State.PROBE_IMPORT_ERROR;
        }
    }

    /**
     * Only errors, warnings, information and files are copied unchanged. The state is translated,
     * and no other field of the import info is carried into the probe info.
     */
    private ProbeImportSessionTypes.Info convertInfo(
            ImportSessionTypes.Info session) {
        ProbeImportSessionTypes.Info result =
                new ProbeImportSessionTypes.Info();
        result.setErrors(session.getErrors());
        result.setWarnings(session.getWarnings());
        result.setInformation(session.getInformation());
        result.setFiles(session.getFiles());

        ProbeImportSessionTypes.State state = convertState(session.getState());
        result.setState(state);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public void get(
            String idWithGuid,
            final AsyncContext<ProbeImportSessionTypes.Info> asyncContext) {
        // The server GUID is removed before the id is logged and used to address the activity.
        String id = IdUtils.removeServerGuid(idWithGuid);
        logger.debug("Get OVF import probe session {0}", new Object[]{id});

        // The same random name goes to the listener and to the posted event, which ties the
        // activity's reply to this particular request.
        String resultName = ActivityUtils.newClientToken();

        IntermediateResultListener<ImportSessionTypes.Info> queryFuture =
                new IntermediateResultListener<>(resultName);
        ListenableFuture<ImportSessionTypes.Info> future =
                futureFactory.toListenableFuture(queryFuture);
        // A successful reply is converted to probe info before being returned. A failure that is
        // not a RuntimeException is wrapped in one, because setError here is always handed a
        // RuntimeException.
        Futures.addCallback(future,
                            new FutureCallback<ImportSessionTypes.Info>() {

            @Override
            public void onSuccess(ImportSessionTypes.Info result) {
                ProbeImportSessionTypes.Info probeSession = convertInfo(result);
                asyncContext.setResult(probeSession);
            }

            public void onFailure(Throwable t) {
                if (t instanceof RuntimeException) {
                    asyncContext.setError((RuntimeException) t);
                } else {
                    asyncContext.setError(new RuntimeException(t));
                }
            }
        });

        // If the executor has no activity for this id, the caller receives NotFound carrying the
        // stripped id.
        try {
            postEvent(id, queryFuture, resultName, "QueryImportSession");
        } catch (SimpleActivityExecutor.ActivityNotFound found) {
            asyncContext.setError(new VapiErrorBuilder(NotFound.class)
                    .append(MessageKeys.object_not_found, new Object[]{id}).build());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void tryInstantiate(
            String idWithGuid,
            List<Structure> ovfParameters,
            AsyncContext<ImportSessionTypes.OvfValidationResult> asyncContext) {

        String id = IdUtils.removeServerGuid(idWithGuid);
        logger.debug("tryInstantiate OVF import session {0}", new Object[]{id});

        // The activity gets the stripped id and the raw parameter structures. The transformer
        // hands back only the OVF validation result from the activity's outcome.
        TryInstantiateImportActivity
                activity = new TryInstantiateImportActivity(id, ovfParameters);
        ListenableFuture<OvfTryInstantiateResult> future =
                executor.submit(activity);
        Futures.addCallback(future,
                            new VdcsFutureResultCallback<>(asyncContext, new ActivityResultTransformer<ImportSessionTypes.OvfValidationResult, OvfTryInstantiateResult>() {
            @Override
            public ImportSessionTypes.OvfValidationResult transform(
                    OvfTryInstantiateResult activityResult) {
                return activityResult.getOvfValidationResult();
            }
        }));
    }

    /**
     * {@inheritDoc}
     */
    public void delete(String idWithGuid,
                       final AsyncContext<Void> asyncContext) {
        String id = IdUtils.removeServerGuid(idWithGuid);
        logger.debug("Requesting delete OVF import session {0}", new Object[]{id});
        // The event carries no listener and no result name, so nothing waits for the activity's
        // reply. A missing session is ignored, so the caller gets a null result whether or not a
        // session existed.
        try {
            postEvent(id, null, null, "DeleteImportSession");
        } catch (SimpleActivityExecutor.ActivityNotFound found) {
            // no such session, nothing to delete
        }
        asyncContext.setResult(null);
    }

    /**
     * Sends a RequestStateActivityEvent named eventName, with any extra arguments, to the
     * ImportSessionActivity registered under handle. get and delete catch the ActivityNotFound
     * that arises from this call.
     */
    private void postEvent(String handle,
                           final ActivityEventListener resultFuture,
                           final String resultName,
                           String eventName,
                           Object... eventArgs) {
        RequestStateActivityEvent
                event = new RequestStateActivityEvent(this, resultFuture, resultName, eventName, eventArgs);
        executor.sendEvent(handle, ImportSessionActivity.class, event);
    }

}
