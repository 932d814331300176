/*
 * Serves OVF import sessions over vAPI by turning requests into activities on the injected
 * executor and answering through the caller's async context. Create checks the token and the
 * target ids before it starts the session activity; get, preview and tryInstantiate each submit
 * one activity and answer from its future. Instantiate chains two steps: a try-instantiate
 * activity validates the parameters, and only when it reports no errors does a callback post an
 * instantiate event to the running import-session activity. Delete posts an event and answers at
 * once. Session ids lose their server GUID before use, except in progress.
 */
package com.vmware.ovfs.impl;

import static com.vmware.ovfs.MessageKeys.invalid_instantiation_parameters;
import static com.vmware.ovfs.MessageKeys.object_not_found;
import static com.vmware.ovfs.MessageKeys.unhandled_error;
import static com.vmware.vsphere.vcde.activation.Activation.getOperationId;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovfs.activities.CreateImportSessionActivity;
import com.vmware.ovfs.activities.GetSessionInfoActivity;
import com.vmware.ovfs.activities.ImportSessionActivity;
import com.vmware.ovfs.activities.PreviewOvfDescriptorActivity;
import com.vmware.ovfs.activities.TryInstantiateImportActivity;
import com.vmware.ovfs.activities.events.RequestStateActivityEvent;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.params.OvfTryInstantiateResult;
import com.vmware.ovfs.util.IntermediateResultEventListener;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ImportSessionProvider;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.ovf.ImportSessionTypes.Info;
import com.vmware.vcenter.ovf.ImportSessionTypes.OvfValidationResult;
import com.vmware.vcenter.ovf.ImportSessionTypes.Preview;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfWarning;
import com.vmware.vcloud.activity.events.ActivityEventListener;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor.ActivityNotFound;
import com.vmware.vdcs.util.ActivityResultTransformer;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.util.VdcsFutureCallback;
import com.vmware.vdcs.util.VdcsFutureResultCallback;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class OvfImportServiceImpl implements ImportSessionProvider {
   private static final Logger logger =
         LoggerHelper.getLogger(OvfImportServiceImpl.class.getName());

   /**
    * Second step of instantiate. It turns the try-instantiate outcome into either an
    * InvalidArgument error or an instantiate event for session id, and answers the caller's
    * asyncContext.
    */
   private class ProceedInstantiateCallback
         implements FutureCallback<OvfTryInstantiateResult> {
      private final String id;
      private final AsyncContext<Void> asyncContext;

      public ProceedInstantiateCallback(String id, AsyncContext<Void> asyncContext) {
         this.id = id;
         this.asyncContext = asyncContext;
      }

      @Override
      public void onSuccess(OvfTryInstantiateResult result) {
         ImportSessionTypes.OvfValidationResult validationResult =
               result.getOvfValidationResult();

         List<OvfError> errors = validationResult.getErrors();
         // When validation reports any error, the session is not instantiated: one InvalidArgument
         // error is built and given the message of each validation error, in the order reported.
         if (CollectionUtils.isNotEmpty(errors)) {
            com.vmware.vapi.std.errors.Error error =
                  new VapiErrorBuilder(InvalidArgument.class)
                        .append(invalid_instantiation_parameters)
                        .build();
            List<LocalizableMessage> messages = new ArrayList<>();
            for (OvfError inputError : errors) {
               messages.add(inputError.getMessage());
            }
            error.setMessages(messages);

            asyncContext.setError(error);
            return;
         }

         // The validated parameters, the warnings and the instantiation node from the try step
         // become the arguments of the instantiate event.
         List<Structure> parameters = validationResult.getParameters();
         List<OvfWarning> warnings = validationResult.getWarnings();

         String resultName = ActivityUtils.newClientToken();
         // The listener is handed asyncContext, so this callback does not block waiting for the
         // event's result, unlike export progress.
         IntermediateResultEventListener<Void> instantiateFuture =
               new IntermediateResultEventListener<>(resultName, asyncContext);
         try {
            postEvent(id, instantiateFuture, resultName, "InstantiateImportSession",
                  parameters, warnings, result.getInstantiationOstNode());
         } catch (ActivityNotFound e) {
            // The session activity can be gone between validation and posting; that is reported as
            // NotFound naming the session id.
            Error notFound =
                  new VapiErrorBuilder(NotFound.class).append(object_not_found, id).build();
            asyncContext.setError(notFound);
         }
      }

      @Override
      public void onFailure(Throwable cause) {
         // Error here is the vAPI error type imported above, not java.lang.Error: such errors pass
         // through unchanged, and any other throwable is wrapped as an unhandled error carrying
         // its message.
         if (cause instanceof Error) {
            asyncContext.setError((Error) cause);
         } else {
            String msg = cause.getMessage();
            Error error = VapiErrorBuilder.build(cause, unhandled_error, msg);
            asyncContext.setError(error);
         }
      }
   }

   /**
    * Runs the import activities and delivers posted events to a running ImportSessionActivity by
    * session handle.
    */
   @Autowired
   private SimpleActivityExecutor executor;

   @Override
   public void createForResourcePool(String clientToken,
                                     String rpId,
                                     String hostSystemId,
                                     String folderId,
                                     Structure spec,
                                     AsyncContext<String> asyncContext) {
      // A null or empty token is replaced by a generated one; a supplied token that fails the
      // check ends the request with that error.
      if (StringUtils.isEmpty(clientToken)) {
         clientToken = ActivityUtils.newClientToken();
      } else {
         Error error = VdcsUtil.validateClientToken(clientToken);
         if (error != null) {
            asyncContext.setError(error);
            return;
         }
      }
      logger.debug("Starting activity to create an OVF import to RP {0} session using token {1}",
            rpId, clientToken);

      // The spec is converted before the target ids are checked, and both happen before any
      // activity is started.
      ImportSessionTypes.CreateSpec importParameters =
            spec._convertTo(ImportSessionTypes.CreateSpec.class);
      // validateRpTarget has already set the error on asyncContext when it returns false, so
      // returning is all that is left to do.
      if (!validateRpTarget(rpId, hostSystemId, folderId, asyncContext)) {
         return;
      }
      TargetInfo targetInfo = TargetInfo.resourcePool(rpId, hostSystemId, folderId);
      CreateImportSessionActivity activity =
            new CreateImportSessionActivity(URI.create(clientToken), targetInfo,
                  importParameters);
      // The future's string result, handed to the callback wrapping asyncContext, answers the
      // create request.
      ListenableFuture<String> future = executor.submit(activity);
      Futures.addCallback(future, new VdcsFutureCallback<>(asyncContext));
   }

   /**
    * Checks ids in the order resource pool, host, folder and stops at the first one that
    * isValidMoRef rejects for its type, answering NotFound naming it. The resource pool is
    * required; a null host or folder skips its check. For example, a valid rpId, a null
    * hostSystemId and a folderId that is not a Folder reference give NotFound for folderId and
    * return false.
    */
   private boolean validateRpTarget(String rpId, String hostSystemId, String folderId,
                                    AsyncContext<String> asyncContext) {

      if (!IdUtils.isValidMoRef(rpId, ResourcePool.class)) {
         Error notFound =
               new VapiErrorBuilder(NotFound.class).append(object_not_found,
                     rpId).build();
         asyncContext.setError(notFound);
         return false;
      }

      if (hostSystemId != null && !IdUtils.isValidMoRef(hostSystemId, HostSystem.class)) {
         Error notFound =
               new VapiErrorBuilder(NotFound.class).append(object_not_found, hostSystemId)
                     .build();
         asyncContext.setError(notFound);
         return false;
      }

      if (folderId != null && !IdUtils.isValidMoRef(folderId, Folder.class)) {
         Error notFound =
               new VapiErrorBuilder(NotFound.class).append(object_not_found,
                     folderId).build();
         asyncContext.setError(notFound);
         return false;
      }

      return true;
   }

   @Override
   public void get(String idWithGuid, AsyncContext<Info> asyncContext) {
      final String id = IdUtils.removeServerGuid(idWithGuid);
      logger.debug("get OVF import session with OVF_OPERATION_ID {0}, OVF_SESSION_ID {1}",
            getOperationId(), id);

      // The query name selects import-session state from the same activity class the export
      // service uses.
      GetSessionInfoActivity<Info> activity =
            new GetSessionInfoActivity<>(id, "QueryImportSession");
      ListenableFuture<Info> future = executor.submit(activity);
      Futures.addCallback(future, new VdcsFutureCallback<>(asyncContext));
   }

   @Override
   public void tryInstantiate(String idWithGuid,
                              List<Structure> ovfParameters,
                              AsyncContext<OvfValidationResult> asyncContext) {
      final String id = IdUtils.removeServerGuid(idWithGuid);
      logger.debug("tryInstantiate OVF import session with OVF_OPERATION_ID {0}, OVF_SESSION_ID {1}",
            getOperationId(), id);

      TryInstantiateImportActivity activity =
            new TryInstantiateImportActivity(id, ovfParameters);
      // The activity result carries the validation result and an instantiation node; the
      // transformer passes only the validation result to the caller.
      ListenableFuture<OvfTryInstantiateResult> future = executor.submit(activity);
      Futures.addCallback(future, new VdcsFutureResultCallback<>(asyncContext,
            new ActivityResultTransformer<OvfValidationResult, OvfTryInstantiateResult>() {
         @Override
         public OvfValidationResult transform(OvfTryInstantiateResult activityResult) {
            return activityResult.getOvfValidationResult();
         }
      }));
   }

   @Override
   public void instantiate(String idWithGuid,
                           List<Structure> ovfParameters,
                           AsyncContext<Void> asyncContext) {
      final String id = IdUtils.removeServerGuid(idWithGuid);
      logger.debug("Requesting instantiate OVF import session with OVF_OPERATION_ID {0}, OVF_SESSION_ID {1}",
            getOperationId(), id);

      // Instantiate reruns the same validation as tryInstantiate, so a caller does not need to
      // call tryInstantiate first.
      TryInstantiateImportActivity activity =
            new TryInstantiateImportActivity(id, ovfParameters);
      ListenableFuture<OvfTryInstantiateResult> future = executor.submit(activity);

      ProceedInstantiateCallback callback = new ProceedInstantiateCallback(id, asyncContext);
      // The callback decides, once validation finishes, whether the instantiate event is posted;
      // this method returns before either step is done.
      Futures.addCallback(future, callback);
   }

   @Override
   public void delete(String idWithGuid, AsyncContext<Void> asyncContext) {
      final String id = IdUtils.removeServerGuid(idWithGuid);
      logger.debug("Requesting delete OVF import session with OVF_OPERATION_ID {0}, OVF_SESSION_ID {1}",
            getOperationId(), id);

      try {
         // No listener or result name is passed, so nothing reports back; the caller is answered
         // right after posting.
         postEvent(id, null, null, "DeleteImportSession");
      } catch (ActivityNotFound ex) {
         // The session definitely is already deleted if activity don't exist.
      }

      // Reached also when no activity exists, so deleting an unknown or already removed session
      // succeeds.
      asyncContext.setResult(null);
   }

   @Override
   public void preview(String ovfDescriptor, AsyncContext<Preview> asyncContext) {
      logger.debug("Starting activity to preview import of ovf descriptor...");
      PreviewOvfDescriptorActivity activity = new PreviewOvfDescriptorActivity(ovfDescriptor);
      ListenableFuture<Preview> future = executor.submit(activity);
      Futures.addCallback(future, new VdcsFutureCallback<>(asyncContext));
   }

   /**
    * Packs the event name, its arguments and an optional listener into one request event and sends
    * it to the ImportSessionActivity registered under handle; callers catch ActivityNotFound from
    * it.
    */
   private void postEvent(String handle,
                          ActivityEventListener resultFuture,
                          String resultName,
                          String eventName,
                          Object... eventArgs) {
      RequestStateActivityEvent event = new RequestStateActivityEvent(this, resultFuture, resultName, eventName, eventArgs);
      executor.sendEvent(handle, ImportSessionActivity.class, event);
   }

   @Override
   public void progress(String id, long progress, AsyncContext<Void> asyncContext) {
      logger.debug("Update progress for OVF import session with OVF_OPERATION_ID {0}, OVF_SESSION_ID {1}",
            getOperationId(), id);
      throw new UnsupportedOperationException("Not supported yet!");
   }

}
