package com.vmware.vdcs.task;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vcde.util.ExceptionConverter;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * An activity that backs a task: a piece of work of a task type on a target object, with a
 * progress, that ends once, either completed with a result, failed with a fault or cancelled
 * (the first of completeTask, failTask and cancelTask wins; later calls change nothing). An
 * auditable activity posts its success or failure audit event when the task ends. The target name
 * is filled by initTargetName() when the activity is submitted; a task still open when the
 * activity ends is completed with the activity's result, or failed with its failure.
 *
 * @param <T> the result type of the activity
 */
public abstract class SimpleTaskActivity<T> extends SimpleActivity<T> {

   private static final Logger logger = LoggerHelper.getLogger(SimpleTaskActivity.class);

   /** The states of the task. */
   public enum TaskState {
      RUNNING, SUCCESS, ERROR, CANCELED
   }

   private String taskType;
   private ManagedObjectReference target;
   /**
    * Transient, so the task fields are not part of the serialized form.
    */
   private transient String targetName;
   private transient volatile int progress;
   /**
    * Volatile so readers see it without locking. Writes go only through the synchronized endTask,
    * so the state leaves RUNNING once.
    */
   private transient volatile TaskState taskState = TaskState.RUNNING;
   private transient Object taskResult;
   private transient MethodFault taskFault;
   private transient volatile boolean cancelRequested;

   public SimpleTaskActivity() {
   }

   public SimpleTaskActivity(String handle, String entityId, String taskType, ManagedObjectReference target) {
      super(handle, entityId);
      this.taskType = taskType;
      this.target = target;
   }

   public SimpleTaskActivity(URI handle, URI entityId, String taskType, ManagedObjectReference target) {
      super(handle, entityId);
      this.taskType = taskType;
      this.target = target;
   }

   /** Fills the target name of the task (setTargetName); called when the activity is submitted. */
   public void initTargetName() {
   }

   public void setTargetName(String targetName) {
      this.targetName = targetName;
   }

   public void setProgress(int progress) {
      this.progress = progress;
   }

   public void completeTask(Object result) {
      // endTask picks the single winner. A later completeTask, failTask or cancelTask changes
      // nothing and posts no second audit event.
      if (endTask(TaskState.SUCCESS)) {
         taskResult = result;
         progress = 100;
         logger.debug("Task {0} on {1} ({2}) completed: {3}", taskType, target, targetName, result);
         if (this instanceof AuditableSimpleActivity) {
            postAudit(true, null);
         }
      }
   }

   public void failTask(MethodFault fault) {
      if (endTask(TaskState.ERROR)) {
         taskFault = fault;
         logger.debug("Task {0} on {1} ({2}) failed: {3}", taskType, target, targetName, fault);
         if (this instanceof AuditableSimpleActivity) {
            // The fault is wrapped so the audit event gets an ExecutionException, as for a
            // cancellation.
            postAudit(false, new ExecutionException(fault));
         }
      }
   }

   public ListenableFuture<Void> cancelTask() {
      if (endTask(TaskState.CANCELED)) {
         logger.debug("Task {0} on {1} ({2}) cancelled", taskType, target, targetName);
         if (this instanceof AuditableSimpleActivity) {
            postAudit(false, new ExecutionException(new CancellationException("Task " + taskType + " cancelled")));
         }
      }
      // Always an already completed future, whether or not this call ended the task.
      return Futures.immediateFuture(null);
   }

   /** Whether the user may cancel the task. */
   public boolean isCancelable() {
      return false;
   }

   /** Whether the user asked to cancel the task (the activity reacts by calling cancelTask). */
   public boolean isCanceled() {
      return cancelRequested;
   }

   /** The user's request to cancel the task; refused when the task is not cancelable or has ended. */
   public boolean requestCancel() {
      // Refused once the task has ended, so a late request never marks a finished task as
      // cancelled.
      if (!isCancelable() || taskState != TaskState.RUNNING) {
         return false;
      }
      cancelRequested = true;
      return true;
   }

   public String getTaskType() {
      return taskType;
   }

   public ManagedObjectReference getTarget() {
      return target;
   }

   public String getTargetName() {
      return targetName;
   }

   public int getTaskProgress() {
      return progress;
   }

   public TaskState getTaskState() {
      return taskState;
   }

   public Object getTaskResult() {
      return taskResult;
   }

   public MethodFault getTaskFault() {
      return taskFault;
   }

   @Override
   protected void activityStarted() {
      try {
         // A failing name lookup is only logged, and the activity still starts. The target name
         // then stays as it was, null unless set earlier.
         initTargetName();
      } catch (RuntimeException e) {
         logger.warn(e, "Cannot get the target name of task {0} on {1}", taskType, target);
      }
      logger.debug("Task {0} on {1} ({2}) started", taskType, target, targetName);
   }

   @Override
   protected void activityEnded(Object result, Throwable failure) {
      // Only a task still RUNNING is ended here. A task the activity already ended itself keeps
      // its outcome.
      if (taskState == TaskState.RUNNING) {
         if (failure == null) {
            completeTask(result);
         } else {
            // Any failure becomes a vim MethodFault for the task.
            failTask(ExceptionConverter.convertToVimException(failure));
         }
      }
   }

   /**
    * Synchronized so two concurrent end calls cannot both see RUNNING and both win.
    */
   private synchronized boolean endTask(TaskState state) {
      if (taskState != TaskState.RUNNING) {
         return false;
      }
      taskState = state;
      return true;
   }

   @SuppressWarnings("unchecked")
   private void postAudit(boolean success, ExecutionException failure) {
      // Callers invoke this only after an instanceof AuditableSimpleActivity check, so the cast
      // holds.
      AuditableSimpleActivity<Object> auditable = (AuditableSimpleActivity<Object>) this;
      try {
         if (success) {
            auditable.postSuccessAuditEvent(null);
         } else {
            auditable.postFailureAuditEvent(failure);
         }
      } catch (RuntimeException e) {
         logger.warn(e, "Posting the audit event of task {0} on {1} failed", taskType, target);
      }
   }
}
