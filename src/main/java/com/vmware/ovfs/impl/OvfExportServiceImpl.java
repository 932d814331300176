/*
 * Serves OVF export sessions by turning each vAPI request into work for the shared activity
 * executor and answering through the caller's async context rather than a return value. Create,
 * get and preview each submit a new activity and attach a callback built on the context to the
 * activity's future. Delete and progress instead post a named event to the export-session activity
 * already running under the session id. Session ids arrive with a server GUID that is stripped
 * before any lookup. A stress-test setting is registered when Spring finishes setting up the bean.
 */
package com.vmware.ovfs.impl;

import static com.vmware.ovfs.MessageKeys.object_not_found;
import static com.vmware.vsphere.vcde.activation.Activation.getOperationId;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovfs.activities.CreateExportSessionActivity;
import com.vmware.ovfs.activities.ExportSessionActivity;
import com.vmware.ovfs.activities.GetSessionInfoActivity;
import com.vmware.ovfs.activities.PreviewExportActivity;
import com.vmware.ovfs.activities.events.RequestStateActivityEvent;
import com.vmware.ovfs.util.IntermediateResultListener;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ExportSessionProvider;
import com.vmware.vcenter.ovf.ExportSessionTypes.CreateSpec;
import com.vmware.vcenter.ovf.ExportSessionTypes.Info;
import com.vmware.vcenter.ovf.ExportSessionTypes.Preview;
import com.vmware.vcenter.ovf.ExportSessionTypes.PreviewSpec;
import com.vmware.vcenter.ovf.ExportSessionTypes.SourceInfo;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor.ActivityNotFound;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.util.VdcsFutureCallback;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vsphere.vcde.diagnostics.StressService;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;

public class OvfExportServiceImpl implements ExportSessionProvider, InitializingBean {
   private static final Logger logger =
         LoggerHelper.getLogger(OvfExportServiceImpl.class.getName());

   /**
    * Runs submitted activities and routes posted events to a running activity by handle and
    * activity class; every request method in this class goes through it.
    */
   private SimpleActivityExecutor executor;

   private StressService            stressService;

   public OvfExportServiceImpl(SimpleActivityExecutor executor,
                               StressService stressService) {
      this.executor = executor;
      this.stressService = stressService;
   }

   /**
    * The answer travels only through asyncContext, so each early exit must set an error on it
    * before returning.
    */
   @Override
   public void create(String clientToken, SourceInfo source, Structure params,
         AsyncContext<String> asyncContext) {
      // A null or empty token is replaced by a generated one. A caller-supplied token is checked
      // first, and if the check returns an error the request ends with that error and no activity
      // starts.
      if (StringUtils.isEmpty(clientToken)) {
         clientToken = ActivityUtils.newClientToken();
      } else {
         Error error = VdcsUtil.validateClientToken(clientToken);
         if (error != null) {
            asyncContext.setError(error);
            return;
         }
      }
      logger.debug("Starting activity to create an OVF export transfer with token {0}",
            clientToken);

      // The generic params structure is converted to the export create spec, and the token is
      // parsed as a URI to identify the new activity; URI.create throws IllegalArgumentException
      // on text that is not URI syntax.
      CreateSpec exportParameters = params._convertTo(CreateSpec.class);
      CreateExportSessionActivity activity =
            new CreateExportSessionActivity(URI.create(clientToken), source, exportParameters);
      ListenableFuture<String> future = executor.submit(activity);
      // The callback wraps asyncContext and receives the future's success or failure, so this
      // method returns before the export session exists.
      Futures.addCallback(future, new VdcsFutureCallback<>(asyncContext));
   }

   @Override
   public void get(String idWithGuid, AsyncContext<Info> asyncContext) {
      // The server GUID is removed so the id matches the handle the export activity runs under.
      final String id = IdUtils.removeServerGuid(idWithGuid);
      logger.debug("get OVF export session info with OVF_OPERATION_ID {0}, OVF_SESSION_ID {1}",
            getOperationId(), id);

      // The query name selects export-session state; the import service uses the same activity
      // class with "QueryImportSession".
      GetSessionInfoActivity<Info> activity =
            new GetSessionInfoActivity<>(id, "QueryExportSession");
      ListenableFuture<Info> future = executor.submit(activity);
      Futures.addCallback(future, new VdcsFutureCallback<>(asyncContext));
   }

   @Override
   public void delete(String idWithGuid, AsyncContext<Void> asyncContext) {
      final String id = IdUtils.removeServerGuid(idWithGuid);
      logger.debug("Requesting delete OVF export session with OVF_OPERATION_ID {0}, OVF_SESSION_ID {1}",
            getOperationId(), id);

      // The request is answered once the event is posted, without waiting for the session to act
      // on it.
      final String resultName = ActivityUtils.newClientToken();
      IntermediateResultListener<Void> deleteFuture = new IntermediateResultListener<>(resultName);
      try {
         postEvent(id, deleteFuture, null, "DeleteExportSession");
      } catch (ActivityNotFound ex) {
         // The session definitely is already deleted if activity don't exist.
      }
      // Reached both after a successful post and after ActivityNotFound, so deleting an unknown or
      // already removed session succeeds.
      asyncContext.setResult(null);
   }

   @Override
   public void progress(String idWithGuid, long progress, AsyncContext<Void> asyncContext) {
      final String id = IdUtils.removeServerGuid(idWithGuid);
      logger.debug("Update progress for OVF export session with OVF_OPERATION_ID {0}, OVF_SESSION_ID {1}",
            getOperationId(), id);
      // A fresh token names this request's result so the activity can report back to
      // progressFuture; the progress value is the single event argument.
      final String resultName = ActivityUtils.newClientToken();
      IntermediateResultListener<Void> progressFuture =
            new IntermediateResultListener<>(resultName);
      try {
         postEvent(id, progressFuture, resultName, "DownloadProgress",
               progress);
      } catch (ActivityNotFound e) {
         // No running export activity under this id means the session is unknown, reported as
         // NotFound naming the id.
         Error notFound =
               new VapiErrorBuilder(NotFound.class).append(object_not_found, id).build();
         asyncContext.setError(notFound);
         return;
      }

      try {
         // Blocks the calling thread until the activity has handled the progress event and
         // completed progressFuture.
         progressFuture.get();
         asyncContext.setResult(null);
      } catch (InterruptedException e) {
         asyncContext.setError(new RuntimeException(e));
      } catch (ExecutionException e) {
         // The ExecutionException is unwrapped so a RuntimeException raised while handling the
         // event reaches the caller as itself; a checked cause is wrapped in a RuntimeException.
         Throwable cause = e.getCause();
         if (cause instanceof RuntimeException) {
            asyncContext.setError((RuntimeException) cause);
         } else {
            asyncContext.setError(new RuntimeException(cause));
         }
      }
   }

   @Override
   public void preview(SourceInfo source, Structure params,
         AsyncContext<Preview> asyncContext) {
      logger.debug("Starting activity to preview export of {0}...", source);

      PreviewSpec previewParameters = params._convertTo(PreviewSpec.class);
      PreviewExportActivity activity =
            new PreviewExportActivity(source, previewParameters);
      ListenableFuture<Preview> future = executor.submit(activity);
      logger.debug("Submitted activity to preview export of {0}", source);
      Futures.addCallback(future, new VdcsFutureCallback<>(asyncContext));
   }

   /**
    * Packs the event name, its arguments and the result listener into one request event and sends
    * it to the ExportSessionActivity registered under handle; callers catch ActivityNotFound from
    * it, which delete treats as success and progress as NotFound.
    */
   private void postEvent(String handle,
                          IntermediateResultListener<?> resultFuture,
                          String resultName,
                          String eventName,
                          Object... eventArgs) {
      RequestStateActivityEvent event = new RequestStateActivityEvent(this, resultFuture, resultName, eventName, eventArgs);
      executor.sendEvent(handle, ExportSessionActivity.class, event);
   }

   /**
    * Adds a boolean setting, default false, under the name
    * "ovf.export_session.stall.on.exporting"; Spring calls this once construction and injection
    * are done.
    */
   @Override
   public void afterPropertiesSet() throws Exception {
      // Stress service test settings.
      stressService.registerSetting("ovf.export_session.stall.on.exporting",
            false, Boolean.class);
   }
}
