/*
 * Cleans up a content library update session in three steps. phaseBegin asks the service to cancel
 * it, phaseCancelUpdateSessioResult reads that result and then requests deletion, and phaseFinish
 * reads the deletion result. Deletion is requested whether or not cancellation succeeded. Failures
 * of either call are logged as warnings and ignored, so the activity ends through finish() in
 * every case handled here.
 */
package com.vmware.ovfs.activities;

import com.vmware.content.library.item.UpdateSession;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

public class DeleteLibraryItemUpdateSessionActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerHelper
         .getLogger(DeleteLibraryItemUpdateSessionActivity.class);

   private static final DeleteLibraryItemUpdateSessionActivity PHASES = Phases
         .of(DeleteLibraryItemUpdateSessionActivity.class);

   /**
    * Separate keys keep the cancel and delete futures apart, since each is read in a different
    * phase.
    */
   private static final String DELETE_UPDATE_SESSION_FUTURE = "deleteUpdateSession";

   private static final String CANCEL_UPDATE_SESSION_FUTURE = "cancelUpdateSession";

   @Autowired
   private UpdateSession libraryUpdateSession;

   /**
    * Set by the one-argument constructor; the no-argument constructor leaves it null.
    */
   private String libraryUpdateSessionId;

   public DeleteLibraryItemUpdateSessionActivity(String libraryUpdateSessionId) {
      super(ActivityUtils.newHandle(), ActivityUtils.newHandle());

      this.libraryUpdateSessionId = libraryUpdateSessionId;
   }

   public DeleteLibraryItemUpdateSessionActivity() {}

   @Override
   public Phase phaseBegin() {
      AsyncCallbackFuture<Void> futureResult = new AsyncCallbackFuture<>();
      logger.trace("Requesting cancellation of update session {0}...", libraryUpdateSessionId);
      libraryUpdateSession.cancel(libraryUpdateSessionId, futureResult);
      logger.trace("Requested cancellation of update session {0}", libraryUpdateSessionId);

      // cancel existing library item update session
      registerFuture(CANCEL_UPDATE_SESSION_FUTURE, futureResult);

      return PHASES.phaseCancelUpdateSessioResult();
   }

   /**
    * Runs after phaseBegin has registered the cancel future, and reads it back under
    * CANCEL_UPDATE_SESSION_FUTURE.
    */
   public Phase phaseCancelUpdateSessioResult() {
      try {
         logger.trace(
               "Check result of cancelling update session {0}...",
               libraryUpdateSessionId);
         getFutureResult(CANCEL_UPDATE_SESSION_FUTURE);
         logger.trace("Cancelling update session {0} succesful", libraryUpdateSessionId);
      } catch (ExecutionException e) {
         logger.warn(e.getCause(), "Failed to cancel update session {0}", libraryUpdateSessionId);
         // Don't fail on session cancellation errors.
      }

      // Calls the helper directly rather than through PHASES, so the delete request is sent within
      // this same phase, right after the cancel result is known.
      return deleteUpdateSession();
   }

   /**
    * Private, so it is not a phase of its own; it sends the delete and names phaseFinish as the
    * step that reads its future.
    */
   private Phase deleteUpdateSession() {
      AsyncCallbackFuture<Void> futureResult = new AsyncCallbackFuture<>();

      logger.trace("Requesting deletion of update session {0}...", libraryUpdateSessionId);
      libraryUpdateSession.delete(libraryUpdateSessionId, futureResult);
      logger.trace("Requested deletion of update session {0}", libraryUpdateSessionId);

      registerFuture(DELETE_UPDATE_SESSION_FUTURE, futureResult);

      return PHASES.phaseFinish();
   }

   public Phase phaseFinish() {
      try {
         logger.trace("Check result of deleting update session {0}...", libraryUpdateSessionId);
         getFutureResult(DELETE_UPDATE_SESSION_FUTURE);
         logger.trace("Deleting update session {0} succesful", libraryUpdateSessionId);
      } catch (ExecutionException e) {
         logger.warn(e.getCause(), "Failed to delete update session {0}", libraryUpdateSessionId);
         // Don't fail on session deletion errors.
      }

      // Reached on success and after a logged deletion failure alike.
      return finish();
   }
}
