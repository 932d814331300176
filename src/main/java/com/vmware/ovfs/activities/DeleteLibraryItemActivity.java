/*
 * Deletes a content library item and retries on server-side failures. phaseBegin creates a fresh
 * retry tool, phaseDeleteLibraryItem sends the asynchronous delete and registers its future, and
 * phaseComplete reads the result. An InternalServerError loops back to phaseDeleteLibraryItem
 * after the tool's next delay. Success, any other error, or an exhausted retry budget ends the
 * activity normally.
 */
package com.vmware.ovfs.activities;

import com.vmware.content.library.Item;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.FibonacciRetryTool;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@TransientActivity
public class DeleteLibraryItemActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerHelper
         .getLogger(DeleteLibraryItemActivity.class);

   private static final DeleteLibraryItemActivity PHASES = Phases
         .of(DeleteLibraryItemActivity.class);

   private static final String DELETE_LIBRARY_ITEM_FUTURE = "deleteLibraryItem";

   /**
    * Created in phaseBegin, not in the constructor, and shared by every retry of this activity, so
    * the remaining attempts and time budget carry across phases.
    */
   private FibonacciRetryTool retryTool;

   /** Max retry time is 5 minutes */
   private static final int MAX_DELETE_RETRY_TIME_LIMIT_MS = 300000;
   /** Starting delay between consecutive delete attempts */
   private static final int RETRY_STEP_MS = 1000;

   @Autowired
   @Qualifier("ovfLibraryItem")
   private Item libraryItemService;

   private String libraryItemId;

   public DeleteLibraryItemActivity() {}

   public DeleteLibraryItemActivity(String libraryItemId) {
      super(ActivityUtils.newHandle(), ActivityUtils.newHandle());

      this.libraryItemId = libraryItemId;
   }

   @Override
   public Phase phaseBegin() {
      retryTool =
            new FibonacciRetryTool(RETRY_STEP_MS, MAX_DELETE_RETRY_TIME_LIMIT_MS);
      return PHASES.phaseDeleteLibraryItem();
   }

   public Phase phaseDeleteLibraryItem() {

      logger.debug("Requesting deletion of library item {0}...", libraryItemId);

      AsyncCallbackFuture<Void> futureResult = new AsyncCallbackFuture<>();
      libraryItemService.delete(libraryItemId, futureResult);

      // Every attempt registers its future under the same key that phaseComplete reads.
      registerFuture(DELETE_LIBRARY_ITEM_FUTURE, futureResult);

      logger.trace("Requested deletion of library item {0}", libraryItemId);

      return PHASES.phaseComplete();
   }

   public Phase phaseComplete() {
      try {
         logger.trace("Check result of deletion of library item {0}...", libraryItemId);
         getFutureResult(DELETE_LIBRARY_ITEM_FUTURE);
         logger.trace("Deletion of library item {0} succeeded", libraryItemId);
      } catch (ExecutionException e) {
         // The retry check below tests the direct cause of the ExecutionException.
         Throwable error = e.getCause();
         logger.debug(error, "Failed to delete library item {0}", libraryItemId);

         // Retry delete on InternalServerError while retry attempts remain.
         if (error instanceof InternalServerError && retryTool.haveNextDelay()) {
            // Delay chosen by the retry tool, which phaseBegin configured with a 1000 ms step and
            // a 300000 ms limit; the chain returns to the delete request once it elapses.
            long delay = retryTool.getNextDelayMillis();

            logger.error(
                  "Will retry deletion after a delay of {0} ms. "
                  + "Number of retry attempts left: {1}.  Error: {2}",
                  delay,
                  retryTool.getRetryAttemptsLeft(),
                  error);

            return PHASES
                  .phaseDeleteLibraryItem()
                  .delayInMs(delay);
         }
         // Don't fail because of this.
      }

      // Also reached when retries run out or the error is not an InternalServerError, which leaves
      // the item possibly undeleted but the activity successful.
      return finish();
   }
}
