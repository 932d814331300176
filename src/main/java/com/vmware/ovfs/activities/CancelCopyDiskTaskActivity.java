/*
 * Cancels a vCenter task, named by a managed object reference, only after checking whether the
 * task still needs cancelling. phaseBegin asks for the task's info asynchronously.
 * phaseGetCopyDiskTaskInfoResult reads that info and either finishes at once or issues the cancel.
 * phaseCancelCopyDiskTaskResult then finishes with or without an error depending on the cancel
 * outcome. Each string key pairs the phase that registers a future with the phase that reads it,
 * and every phase works on the task held in taskRef.
 */
package com.vmware.ovfs.activities;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class CancelCopyDiskTaskActivity extends SimpleActivity<Void> {
   private static final Logger                     logger                  = LoggerHelper.getLogger(CancelCopyDiskTaskActivity.class);
   /**
    * Calls on PHASES, such as PHASES.phaseGetCopyDiskTaskInfoResult(), yield the Phase to run next
    * instead of running that step inside the current one.
    */
   private static final CancelCopyDiskTaskActivity PHASES                  = Phases.of(CancelCopyDiskTaskActivity.class);

   /**
    * Keys under which futures are registered and later read back; the register and get calls must
    * use the same constant.
    */
   private static final String COPY_DISK_TASK_INFO_FUTURE = "copyDiskTaskInfo";
   private static final String CANCEL_COPY_DISK_TASK_FUTURE = "cancelCopyDiskTask";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /**
    * Only the argument constructor sets this, so an instance built with the no-argument
    * constructor has a null reference.
    */
   ManagedObjectReference taskRef;

   public CancelCopyDiskTaskActivity(ManagedObjectReference taskRef) {
      // Each activity gets two freshly generated handles.
      super(ActivityUtils.newHandle(), ActivityUtils.newHandle());
      this.taskRef = taskRef;
   }

   public CancelCopyDiskTaskActivity() {
   }

   /**
    * Lets checked exceptions from borrowing or closing the handle propagate without a throws
    * clause.
    */
   @SneakyThrows
   public Phase phaseBegin() {
      // The handle is closed when the phase returns, but the registered future remains available
      // to the next phase.
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         Task task = (Task) vcHandle.createStub(taskRef);
         BlockingFuture<TaskInfo> future = new BlockingFuture<>();

         // getInfo takes the future as its callback and returns without waiting; the info arrives
         // later through the future.
         task.getInfo(future);
         vcHandle.registerFuture(future);

         // Registering under the key lets the next phase fetch the TaskInfo by name.
         registerFuture(COPY_DISK_TASK_INFO_FUTURE, future);

         return PHASES.phaseGetCopyDiskTaskInfoResult();
      }
   }

   public Phase phaseGetCopyDiskTaskInfoResult() {
      logger.debug("Get task info result for task {0}...", taskRef.getValue());
      try {
         TaskInfo taskInfo = getFutureResult(COPY_DISK_TASK_INFO_FUTURE);
         logger.debug("Got task info result {0} for task {1}.", taskInfo, taskRef.getValue());

         // A task that is already cancelled needs nothing more, so the activity finishes without
         // an error before the state is inspected.
         if (taskInfo.isCancelled()) {
            return finish();
         }

         TaskInfo.State state = taskInfo.getState();
         // Queued and running tasks go on to be cancelled, a successful task finishes cleanly, a
         // failed task finishes with its own fault converted, and any other state finishes with an
         // InternalServerError naming the state, task name and entity name.
         switch (state) {
            case queued:
               logger.debug("Copy disk task {0} is queued.", taskRef.getValue());
               // Called directly rather than through PHASES, so the cancel request is sent within
               // this phase and the returned cancel-result phase runs next.
               return phaseCancelCopyDiskTask();
            case running:
               logger.debug("Copy disk task {0} is running.", taskRef.getValue());
               return phaseCancelCopyDiskTask();
            case success:
               logger.debug("Copy disk task {0} succeeded.", taskRef.getValue());
               return finish();
            case error:
               // getError holds the fault recorded on the vCenter task.
               Exception e = taskInfo.getError();
               logger.error(e, "Copy disk task {0} failed.", taskRef.getValue());
               Error error = OvfUnexpectedErrorFactory.asVapiError(e);
               return finish(error);
            default:
               Error vapiError = VapiErrorBuilder.build(InternalServerError.class,
                                                        MessageKeys.unexpected_error_unexpected_task_state, state,
                                                        taskInfo.getName(), taskInfo.getEntityName());
               logger.error(vapiError, "Task: {0}", taskRef);
               return finish(vapiError);
         }
      } catch (ExecutionException e) {
         logger.error(e, "Failed to get task info for copy disk task {0}.", taskRef.getValue());
         Error error = OvfUnexpectedErrorFactory.asVapiError(e);
         return finish(error);
      }
   }

   @SneakyThrows
   public Phase phaseCancelCopyDiskTask() {
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         Task task = (Task) vcHandle.createStub(taskRef);

         // The cancel call returns no value, so the future is typed Void and only its success or
         // failure matters.
         BlockingFuture<Void> future = new BlockingFuture<>();
         task.cancel(future);
         vcHandle.registerFuture(future);
         registerFuture(CANCEL_COPY_DISK_TASK_FUTURE, future);

         return PHASES.phaseCancelCopyDiskTaskResult();
      }
   }

   public Phase phaseCancelCopyDiskTaskResult() {
      logger.debug("Get cancel result of copy disk task {0}...", taskRef.getValue());
      try {
         // The returned value is ignored; reaching the next line means the cancel call completed
         // without an exception.
         getFutureResult(CANCEL_COPY_DISK_TASK_FUTURE);
         logger.debug("The copy disk task {0} is canceled successfully.", taskRef.getValue());
         return finish();
      } catch (ExecutionException e) {
         logger.error(e, "Failed to cancel copy disk task {0}.", taskRef.getValue());
         Error error = OvfUnexpectedErrorFactory.asVapiError(e);
         return finish(error);
      }
   }
}
