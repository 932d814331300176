// Engine part of the activity toolkit stand-in: runs one SimpleActivity's phases (not a type the project names).
package com.vmware.vcloud.activity.toolkit.simple;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.vcloud.activity.events.ActivityEvent;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * One submitted activity: runs phaseBegin and then each returned phase on the worker pool once
 * the activity's registered futures are done and the phase's delay has passed, hands events to
 * the activity between phases, and at the end runs phaseFinally and completes the future. The
 * activation of the submitting thread is restored around every phase and event.
 */
public final class ActivityRun<T> {

   private static final Logger logger = LoggerHelper.getLogger(ActivityRun.class);
   private static final long PLAIN_FUTURE_POLL_MS = 10;

   private static final Phase BEGIN;
   static {
      try {
         BEGIN = new Phase(SimpleActivity.class.getMethod("phaseBegin"), new Object[0], 0);
      } catch (NoSuchMethodException e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   private final SimpleActivity<T> activity;
   private final ScheduledExecutorService timer;
   private final ExecutorService workers;
   private final Consumer<ActivityRun<?>> whenEnded;
   private final SettableFuture<T> future = SettableFuture.create();
   private final String activationId = Activation.getActivationId();
   private final String operationId = Activation.getOperationId();

   public ActivityRun(SimpleActivity<T> activity, ScheduledExecutorService timer, ExecutorService workers,
         Consumer<ActivityRun<?>> whenEnded) {
      if (activity.getHandle() == null) {
         activity.setHandle(UUID.randomUUID().toString());
      }
      this.activity = activity;
      this.timer = timer;
      this.workers = workers;
      this.whenEnded = whenEnded;
   }

   public String getHandle() {
      return activity.getHandle();
   }

   public SimpleActivity<T> getActivity() {
      return activity;
   }

   public ListenableFuture<T> getFuture() {
      return future;
   }

   /** Runs the start hook and schedules phaseBegin. */
   public void start() {
      activity.activityStarted();
      workers.execute(() -> step(BEGIN));
   }

   /** Hands an event to the activity; false if the activity has already finished. */
   public boolean deliver(ActivityEvent event) {
      synchronized (this) {
         if (activity.isFinished()) {
            return false;
         }
         String[] saved = enter();
         try {
            activity.handleActivityEvent(event.getSource(), event);
         } finally {
            leave(saved);
         }
         return true;
      }
   }

   private void step(Phase phase) {
      Phase next;
      synchronized (this) {
         String[] saved = enter();
         try {
            activity.beginPhase();
            logger.trace("Activity {0}: phase {1}", activity, phase);
            next = run(phase);
            if (activity.isFinished()) {
               end();
            }
         } finally {
            leave(saved);
         }
      }
      if (activity.isFinished()) {
         complete();
      } else {
         schedule(next);
      }
   }

   private Phase run(Phase phase) {
      Phase next;
      try {
         next = phase.invoke(activity);
      } catch (Throwable t) {
         logger.debug(t, "Activity {0}: phase {1} failed", activity, phase);
         try {
            next = activity.phaseException(t, phase);
         } catch (Throwable t2) {
            fail(t2);
            return null;
         }
      }
      if (next == null && !activity.isFinished()) {
         fail(new IllegalStateException("Phase " + phase + " of " + activity + " returned no next phase"));
      }
      return next;
   }

   private void fail(Throwable t) {
      try {
         activity.finish(t);
      } catch (Throwable t2) {
         logger.error(t2, "Activity {0}: finish failed", activity);
      }
      activity.end(null, t);
   }

   private void end() {
      try {
         activity.phaseFinally();
      } catch (Throwable t) {
         logger.error(t, "Activity {0}: phaseFinally failed", activity);
      }
      try {
         activity.activityEnded(activity.getResult(), activity.getFailure());
      } catch (Throwable t) {
         logger.error(t, "Activity {0}: end hook failed", activity);
      }
   }

   @SuppressWarnings("unchecked")
   private void complete() {
      whenEnded.accept(this);
      Throwable failure = activity.getFailure();
      if (failure != null) {
         logger.debug("Activity {0} failed: {1}", activity, failure);
         future.setException(failure);
      } else {
         logger.debug("Activity {0} finished", activity);
         future.set((T) activity.getResult());
      }
   }

   private void schedule(Phase next) {
      try {
         if (next.getDelayMs() > 0) {
            timer.schedule(() -> whenFuturesDone(next), next.getDelayMs(), TimeUnit.MILLISECONDS);
         } else {
            whenFuturesDone(next);
         }
      } catch (RejectedExecutionException e) {
         logger.warn("Activity {0}: executor stopped before phase {1}", activity, next);
      }
   }

   /**
    * Runs the phase once no registered future is pending (checked again after each wait). A plain future is
    * polled with isDone, never read: only the phase takes its result (a future may give its result only once).
    */
   private void whenFuturesDone(Phase next) {
      List<Future<?>> pending = activity.getPendingFutures();
      if (pending.isEmpty()) {
         workers.execute(() -> step(next));
         return;
      }
      List<ListenableFuture<?>> listenable = new ArrayList<>();
      for (Future<?> f : pending) {
         if (!(f instanceof ListenableFuture)) {
            timer.schedule(() -> whenFuturesDone(next), PLAIN_FUTURE_POLL_MS, TimeUnit.MILLISECONDS);
            return;
         }
         listenable.add((ListenableFuture<?>) f);
      }
      Futures.whenAllComplete(listenable).run(() -> whenFuturesDone(next), MoreExecutors.directExecutor());
   }

   private String[] enter() {
      String[] saved = { Activation.getActivationId(), Activation.getOperationId() };
      Activation.set(activationId, operationId);
      return saved;
   }

   private static void leave(String[] saved) {
      Activation.set(saved[0], saved[1]);
   }
}
