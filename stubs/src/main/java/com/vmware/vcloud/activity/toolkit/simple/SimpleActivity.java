// Stand-in for the activity toolkit type com.vmware.vcloud.activity.toolkit.simple.SimpleActivity (written from this project's calls).
package com.vmware.vcloud.activity.toolkit.simple;

import com.vmware.vcloud.activity.events.ActivityEvent;
import com.vmware.vcloud.activity.logging.Logger;
import com.vmware.vcloud.activity.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * An activity run as a chain of phases by the SimpleActivityExecutor. Each phase starts work,
 * registers its futures by name and returns the next phase (recorded on a {@link Phases} proxy) or
 * the outcome of one of the finish methods. The executor runs the next phase once every registered
 * future is done and the phase's delay has passed; phases of one activity never run concurrently.
 *
 * @param <T> the result type of the activity
 */
public abstract class SimpleActivity<T> {

   private String handle;
   private String entityId;

   private final transient Map<String, Future<?>> futures = new LinkedHashMap<>();
   private transient List<String> registeredInPhase = new ArrayList<>();
   private transient List<String> registeredInLastPhase = new ArrayList<>();

   private transient volatile boolean finished;
   private transient Object result;
   private transient Throwable failure;

   public SimpleActivity() {
   }

   public SimpleActivity(String handle, String entityId) {
      this.handle = handle;
      this.entityId = entityId;
   }

   public SimpleActivity(URI handle, URI entityId) {
      this(handle, entityId == null ? null : entityId.toString());
   }

   public SimpleActivity(URI handle, String entityId) {
      this(handle == null ? null : handle.toString(), entityId);
   }

   /** The first phase. */
   public abstract Phase phaseBegin();

   /** Called once after the activity finished, before its future completes. */
   public Phase phaseFinally() {
      return null;
   }

   /** Called with what a phase threw; returns the next phase. By default the activity fails with it. */
   public Phase phaseException(Throwable t, Phase failedPhase) {
      return finish(t);
   }

   /** Receives the events sent to this activity through the executor. */
   public void handleActivityEvent(Object eventEmitter, ActivityEvent event) {
   }

   /** Called after an activity was reloaded from the database. */
   public void afterDatabaseLoad() {
   }

   public Phase finish() {
      return finish((Object) null);
   }

   public Phase finish(Object result) {
      end(result, null);
      return Phase.FINISHED;
   }

   public Phase finish(Throwable t) {
      end(null, t);
      return Phase.FINISHED;
   }

   public Phase finishExecutionException(ExecutionException e) {
      return finish(e.getCause() != null ? e.getCause() : e);
   }

   public Phase finishExecutionException(ExecutionException e, String message, Object... args) {
      getLogger().error(e.getCause(), message, args);
      return finishExecutionException(e);
   }

   /** Registers a future that the next phase waits for; a name registered again is replaced. */
   public void registerFuture(String name, Future<?> future) {
      synchronized (futures) {
         futures.put(name, future);
         registeredInPhase.add(name);
      }
   }

   /** Returns the result of the future registered under this name; it stays readable until the name is registered again. */
   @SuppressWarnings("unchecked")
   public <R> R getFutureResult(String name) throws ExecutionException {
      Future<?> future;
      synchronized (futures) {
         future = futures.get(name);
      }
      if (future == null) {
         throw new IllegalStateException("No future registered as " + name + " in " + this);
      }
      try {
         return (R) future.get();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new ExecutionException(e);
      } catch (RuntimeException e) {
         // e.g. a CancellationException
         throw new ExecutionException(e);
      }
   }

   /** Like getFutureResult, but throws the failure of the future itself, unchanged. */
   public <R> R getUncheckedFutureResult(String name) {
      try {
         return getFutureResult(name);
      } catch (ExecutionException e) {
         throw SimpleActivity.<RuntimeException>sneakyThrow(e.getCause() != null ? e.getCause() : e);
      }
   }

   /** The names of the futures registered in the previous phase that are done. */
   public Collection<String> getCompletedFutures() {
      List<String> names = new ArrayList<>();
      synchronized (futures) {
         for (String name : registeredInLastPhase) {
            Future<?> future = futures.get(name);
            if (future != null && future.isDone() && !names.contains(name)) {
               names.add(name);
            }
         }
      }
      return names;
   }

   public String getEntityId() {
      return entityId;
   }

   public URI getEntityIdAsUri() {
      return URI.create(entityId);
   }

   public URI getHandleAsUri() {
      return URI.create(handle);
   }

   public Logger getLogger() {
      return LoggerHelper.getLogger(getClass());
   }

   /** Hook run by the executor when the activity is submitted, after validation. */
   protected void activityStarted() {
   }

   /** Hook run by the executor when the activity ended, after phaseFinally. */
   protected void activityEnded(Object result, Throwable failure) {
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "[handle=" + handle + ", entityId=" + entityId + "]";
   }

   // Engine side, used by ActivityRun.

   String getHandle() {
      return handle;
   }

   void setHandle(String handle) {
      this.handle = handle;
   }

   final void end(Object result, Throwable failure) {
      if (!finished) {
         this.result = result;
         this.failure = failure;
         this.finished = true;
      }
   }

   boolean isFinished() {
      return finished;
   }

   Object getResult() {
      return result;
   }

   Throwable getFailure() {
      return failure;
   }

   /** Starts a new phase: the names registered so far become those of the previous phase. */
   void beginPhase() {
      synchronized (futures) {
         registeredInLastPhase = registeredInPhase;
         registeredInPhase = new ArrayList<>();
      }
   }

   /** The registered futures that are not done yet. */
   List<Future<?>> getPendingFutures() {
      List<Future<?>> pending = new ArrayList<>();
      synchronized (futures) {
         for (Future<?> future : futures.values()) {
            if (!future.isDone()) {
               pending.add(future);
            }
         }
      }
      return pending;
   }

   @SuppressWarnings("unchecked")
   private static <E extends Throwable> E sneakyThrow(Throwable t) throws E {
      throw (E) t;
   }
}
