/*
 * Asks the content library to cancel a download session and then finishes without an error whether
 * the cancel succeeded or failed. phaseBegin starts the asynchronous cancel call and registers its
 * callback future under a fixed key. phaseCancelDownloadSessionResult reads that future only to
 * log the outcome.
 */
package com.vmware.ovfs.activities;

import com.vmware.content.library.item.DownloadSession;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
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
 * Cancel download session on content lib side.
 */
@TransientActivity
public class CancelDownloadSessionActivity extends SimpleActivity<Void> {
   private static final Logger                          logger                   = LoggerHelper.getLogger(
         CancelDownloadSessionActivity.class);
   private static final CancelDownloadSessionActivity   PHASES                   = Phases.of(CancelDownloadSessionActivity.class);
   /**
    * Key that links the future registered in phaseBegin to the lookup in the result phase.
    */
   private static final String                          CANCEL_DOWNLOAD_SESSION_FUTURE = "cancel-download-session-future";

   @Autowired
   @Qualifier("ovfDownloadSession")
   private DownloadSession downloadSession;

   /**
    * Set only by the main constructor; it is null after the type-mapping constructor.
    */
   private String downloadSessionId;

   /**
    * Type mapping constructor.
    */
   public CancelDownloadSessionActivity() {
   }

   /**
    * Main constructor.
    *
    * @param downloadSessionId
    *    download session id to be cancelled
    */
   public CancelDownloadSessionActivity(final String downloadSessionId) {
      // Both identifiers passed to the base activity are newly generated for each cancel request.
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.downloadSessionId = downloadSessionId;
   }

   /**
    * Call SDK download session cancel.
    *
    * @return next phase
    */
   public Phase phaseBegin() {
      AsyncCallbackFuture<Void> asyncCallback = new AsyncCallbackFuture<>();
      // Returns without waiting; the outcome is delivered to asyncCallback, which the next phase
      // reads.
      downloadSession.cancel(downloadSessionId, asyncCallback);
      registerFuture(CANCEL_DOWNLOAD_SESSION_FUTURE, asyncCallback);
      return PHASES.phaseCancelDownloadSessionResult();
   }

   /**
    * Retrieve cancel result, for logging only.
    *
    * @return next phase
    */
   public Phase phaseCancelDownloadSessionResult() {
      try {
         getFutureResult(CANCEL_DOWNLOAD_SESSION_FUTURE);
         logger.trace("Cancelled download session {0} succesfully", downloadSessionId);
      } catch (final ExecutionException e) {
         // The ExecutionException only wraps the real failure, so it is unwrapped first and the
         // underlying cause is logged.
         final Throwable cause = ExceptionUtils.unwrap(e);
         logger.warn(cause, "Failed to cancel download session {0}", downloadSessionId);
      }

      // Reached after both success and a logged ExecutionException, so a failed cancel never fails
      // this activity.
      return finish();
   }
}
