/*
 * Ends an HTTP NFC lease and then removes an optional snapshot, as a chain of activity phases. If
 * an exception was given at construction the lease is aborted with it, otherwise it is completed.
 * Each remote call is issued against a named future while a vCenter handle is borrowed, and its
 * outcome is read in a following phase. A failed lease step is only logged, so snapshot removal
 * still runs: removal is requested, the resulting task reference is fetched, the task is awaited,
 * and the activity finishes.
 */
package com.vmware.ovfs.activities;

import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.fault.Timedout;
import com.vmware.vim.binding.vim.vm.Snapshot;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.NamedFuture;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimActivityAdapter;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.persistence.Transient;

import org.springframework.beans.factory.annotation.Autowired;

public class CompleteHttpNfcLeaseActivity extends SimpleActivity<Void> {
   private static final Logger logger =
      LoggerHelper.getLogger(CompleteHttpNfcLeaseActivity.class);

   /**
    * Phases are chained by returning the result of calling a public phase method on PHASES.
    * Private helpers such as completeLease and removeSnapshot are called directly and run within
    * the current phase.
    */
   private static final CompleteHttpNfcLeaseActivity PHASES =
      Phases.of(CompleteHttpNfcLeaseActivity.class);

   /**
    * Each key ties a request phase to the phase that reads its result, so both sides must use the
    * same constant.
    */
   private static final String COMPLETE_HTTP_NFC_LEASE_FUTURE = "completeHttpNfcLease";
   private static final String REMOVE_SNAPSHOT_FUTURE = "removeSnapshot";
   private static final String REMOVE_SNAPSHOT_TASK_FUTURE = "removeSnapshotTask";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;
   @Transient
   private final VimActivityAdapter vimActivityAdapter = new VimActivityAdapter(this);

   private ManagedObjectReference moref;
   /**
    * Non-null selects abort, with this exception passed to the lease; null selects normal
    * completion.
    */
   private Exception exception;
   /**
    * Null makes the activity finish right after the lease step, with no snapshot work.
    */
   private ManagedObjectReference snapshotRef;

   public CompleteHttpNfcLeaseActivity(ManagedObjectReference moref,
      Exception exception, ManagedObjectReference snapshotRef) {
      super(ActivityUtils.newHandle(), ActivityUtils.newHandle());
      this.moref = moref;
      this.exception = exception;
      this.snapshotRef = snapshotRef;
   }

   public CompleteHttpNfcLeaseActivity() {}

   @Override
   public Phase phaseBegin() {
      return completeLease();
   }

   private Phase completeLease() {
      // The handle is held only while the request is issued; try-with-resources returns it before
      // the result phase runs.
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         HttpNfcLease httpNfcLease = vimActivityAdapter.createStub(HttpNfcLease.class, moref,
            vcHandle);
         NamedFuture<Void> future = new NamedFuture<>(COMPLETE_HTTP_NFC_LEASE_FUTURE);
         if (exception != null) {
            logger.debug("Requesting abort of HTTP NFC lease {0}...", moref);
            httpNfcLease.abort(exception, future);
            logger.trace("Requested abort of HTTP NFC lease {0}", moref);
         } else {
            logger.debug("Requesting completion of HTTP NFC lease {0}...", moref);
            httpNfcLease.complete(future);
            logger.trace("Requested completion of HTTP NFC lease {0}", moref);
         }
      }
      return PHASES.phaseGetCompleteLeaseResult();
   }

   public Phase phaseGetCompleteLeaseResult() {
      try {
         // The call on this result stub mirrors the request made in completeLease, choosing the
         // same branch from exception, and surfaces the outcome stored under
         // COMPLETE_HTTP_NFC_LEASE_FUTURE, throwing any fault it ended with.
         HttpNfcLease httpNfcLease =
            vimActivityAdapter.getResultStub(HttpNfcLease.class, COMPLETE_HTTP_NFC_LEASE_FUTURE);
         if (exception != null) {
            logger.trace("Get result of aborting HTTP NFC lease {0}...", moref);
            httpNfcLease.abort(null);
            logger.trace("Aborted HTTP NFC lease {0}", moref);
         } else {
            logger.trace("Get result of completing HTTP NFC lease {0}...", moref);
            httpNfcLease.complete();
            logger.trace("Completed HTTP NFC lease {0}", moref);
         }
      } catch (ManagedObjectNotFound | Timedout | InvalidState e) {
         // A lease that is gone, timed out or in the wrong state is expected enough to log at
         // debug only, and then falls through to snapshot removal.
         logger.debug(e, "Failed to {0} lease", exception != null ? "abort" : "complete");
      } catch (Exception e) {
         // Nothing to do if completing or aborting the lease fails.
         // We want to delete the snapshot though, so don't rethrow.
         logger.error(e, "Failed to {0} lease", exception != null ? "abort" : "complete");
      }
      // Called directly rather than through PHASES, so the snapshot removal request is issued in
      // this same phase.
      return removeSnapshot();
   }

   private Phase removeSnapshot() {
      if (snapshotRef == null) {
         logger.trace("No snapshot, so done");
         return finish();
      }
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         logger.trace("Requesting deletion of snapshot {0}...", snapshotRef);
         NamedFuture<ManagedObjectReference> future =
            new NamedFuture<>(REMOVE_SNAPSHOT_FUTURE);
         Snapshot snapshot =
            vimActivityAdapter.createStub(Snapshot.class, snapshotRef, vcHandle);
         // Per the vSphere RemoveSnapshot API, the flags mean do not remove child snapshots, but
         // do consolidate disks.
         snapshot.remove(false, true, future);
         logger.trace("Requested deletion of snapshot {0}", snapshotRef);
      }
      return PHASES.phaseGetRemoveSnapshotResult();
   }

   public Phase phaseGetRemoveSnapshotResult() {
      Snapshot snapshot =
         vimActivityAdapter.getResultStub(Snapshot.class, REMOVE_SNAPSHOT_FUTURE);
      ManagedObjectReference taskRef;
      try {
         logger.trace("Get task for deletion of snapshot {0}...", snapshotRef);
         // On the result stub this returns the task reference created by the earlier request, or
         // throws the fault it failed with.
         taskRef = snapshot.remove(false, false);
         logger.trace("Got task for deletion of snapshot {0}: {1}", snapshotRef, taskRef);
      } catch (ManagedObjectNotFound e) {
         // A snapshot that no longer exists needs no cleanup, so the activity finishes without
         // logging. Every failure here still finishes normally, not with an error.
         return finish();
      } catch (TaskInProgress e) {
         logger.error(e, "Snapshot removal failed");
         return finish();
      } catch (Exception e) {
         logger.error(e, "Snapshot removal failed");
         return finish();
      }
      return waitForSnapshotTask(taskRef);
   }

   private Phase waitForSnapshotTask(ManagedObjectReference taskRef) {
      logger.trace("Request waiting for task {0}...", taskRef);
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         Future<?> taskFuture = vcHandle.monitorTask(taskRef);
         // Only the wait is registered here; the next phase blocks on it via getFutureResult.
         registerFuture(REMOVE_SNAPSHOT_TASK_FUTURE, taskFuture);
      }
      logger.trace("Requested waiting for task {0}", taskRef);
      // taskRef is carried into the next phase only for its log messages.
      return PHASES.phaseGetWaitForSnapshotTaskResult(taskRef);
   }

   public Phase phaseGetWaitForSnapshotTaskResult(ManagedObjectReference taskRef) {
      try {
         logger.trace("Get result of waiting for task {0}...", taskRef);
         getFutureResult(REMOVE_SNAPSHOT_TASK_FUTURE);
         logger.trace("Got result of waiting for task {0}", taskRef);
      } catch (ExecutionException e) {
         // A failed removal task is logged with its cause and the activity still finishes
         // normally.
         logger.debug(e.getCause(), "Snapshot removal task failed");
      }
      return finish();
   }
}
