/*
 * Deletes one content library download session through the injected DownloadSession service, in
 * two phases. phaseBegin issues the asynchronous delete and registers its future, and
 * phaseDeleteDownloadSessionResult reads the outcome. Any failure is logged and swallowed, so the
 * activity always finishes without an error.
 */
package com.vmware.ovfs.activities;

import com.vmware.content.library.item.DownloadSession;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.logging.Logger;
import com.vmware.vcloud.activity.logging.helper.LoggerHelper;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;

import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Deletes the specified download session.
 */
@TransientActivity
public class DeleteDownloadSessionActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerHelper
         .getLogger(DeleteDownloadSessionActivity.class);
   
   private static final DeleteDownloadSessionActivity PHASES = Phases
         .of(DeleteDownloadSessionActivity.class);
   
   /**
    * Key shared by the two phases to hand the delete future from the first to the second.
    */
   private static final String DELETE_DOWNLOAD_SESSION_FUTURE =
         "delete-download-session-future";

   @Autowired
   @Qualifier("ovfDownloadSession")
   private DownloadSession downloadSession;

   private String downloadSessionId;

   public DeleteDownloadSessionActivity() {}

   public DeleteDownloadSessionActivity(String downloadSessionId) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());

      this.downloadSessionId = downloadSessionId;
   }

   @Override
   public Phase phaseBegin() {
      AsyncCallbackFuture<Void> futureResult = new AsyncCallbackFuture<>();
      
      downloadSession.delete(downloadSessionId, futureResult);

      registerFuture(DELETE_DOWNLOAD_SESSION_FUTURE, futureResult);

      return PHASES.phaseDeleteDownloadSessionResult();
   }
   
   public Phase phaseDeleteDownloadSessionResult() {
      try {
         getFutureResult(DELETE_DOWNLOAD_SESSION_FUTURE);
         logger.trace(
               "Deleted download session {0} succesfully",
               downloadSessionId);
      } catch (ExecutionException e) {
         // The ExecutionException is unwrapped before the type check, so a NotFound carried inside
         // it is still recognised. A session that is already gone counts as deleted and is logged
         // at debug level only.
         Throwable deleteError = ExceptionUtils.unwrap(e);
         if (deleteError instanceof NotFound) {
            logger.debug(
                  "Ignoring NotFound thrown by DownloadSession.delete for session {0}",
                  downloadSessionId);
         } else {
            // Any other error is logged as a warning together with its cause, then ignored just
            // like NotFound.
            logger.warn(deleteError, "Failed to delete download session {0}", downloadSessionId);
         }
         
         // don't fail because of this.
      }

      return finish();
   }

}
