// Stand-in for the activity toolkit executor com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor (written from this project's calls).
package com.vmware.vcloud.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcloud.activity.CacheResult;
import com.vmware.vcloud.activity.events.ActivityEvent;
import com.vmware.vcloud.activity.toolkit.simple.ActivityRun;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Runs SimpleActivities in memory. submit() autowires the activity from the Spring context, runs
 * its validation (errors are thrown to the caller), and starts it; an activity is known by its
 * handle while it runs (a second submit of a running handle gives the running activity's future,
 * and sendEvent reaches it). Results of @CacheResult activities stay available under their handle.
 */
public class SimpleActivityExecutor implements ApplicationContextAware {

   /** Thrown by sendEvent when no activity of that handle and class is running. */
   public static class ActivityNotFound extends RuntimeException {

      private static final long serialVersionUID = 1L;

      public ActivityNotFound(String handle) {
         super("No running activity with handle " + handle);
      }
   }

   private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
         new ThreadFactoryBuilder().setDaemon(true).setNameFormat("activity-timer-%d").build());
   private final ExecutorService workers = Executors.newCachedThreadPool(
         new ThreadFactoryBuilder().setDaemon(true).setNameFormat("activity-worker-%d").build());

   private final Map<String, ActivityRun<?>> running = new HashMap<>();
   private final Map<String, ListenableFuture<?>> cachedResults = new HashMap<>();

   private AutowireCapableBeanFactory beanFactory;

   @Override
   public void setApplicationContext(ApplicationContext context) {
      this.beanFactory = context.getAutowireCapableBeanFactory();
   }

   public <T> ListenableFuture<T> submit(SimpleActivity<T> activity) {
      ActivityRun<T> run = new ActivityRun<>(activity, timer, workers, this::ended);
      String handle = run.getHandle();
      ListenableFuture<T> existing = existing(handle, activity);
      if (existing != null) {
         return existing;
      }
      if (beanFactory != null) {
         beanFactory.autowireBean(activity);
      }
      if (activity instanceof SimpleActivityValidator) {
         ((SimpleActivityValidator) activity).validate();
      }
      synchronized (running) {
         existing = existing(handle, activity);
         if (existing != null) {
            return existing;
         }
         running.put(handle, run);
      }
      try {
         run.start();
      } catch (RuntimeException e) {
         synchronized (running) {
            running.remove(handle);
         }
         throw e;
      }
      return run.getFuture();
   }

   /** Hands the event to the running activity of this handle and class (its handleActivityEvent). */
   @SuppressWarnings("rawtypes")
   public void sendEvent(String handle, Class<? extends SimpleActivity> activityClass, ActivityEvent event) {
      ActivityRun<?> run;
      synchronized (running) {
         run = running.get(handle);
      }
      if (run == null || !activityClass.isInstance(run.getActivity()) || !run.deliver(event)) {
         throw new ActivityNotFound(handle);
      }
   }

   @PreDestroy
   public void shutdown() {
      timer.shutdownNow();
      workers.shutdownNow();
   }

   @SuppressWarnings("unchecked")
   private <T> ListenableFuture<T> existing(String handle, SimpleActivity<T> activity) {
      synchronized (running) {
         ActivityRun<?> run = running.get(handle);
         if (run != null) {
            if (run.getActivity().getClass() != activity.getClass()) {
               throw new IllegalStateException("Handle " + handle + " is used by the running " + run.getActivity());
            }
            return (ListenableFuture<T>) run.getFuture();
         }
         ListenableFuture<?> cached = cachedResults.get(handle);
         if (cached != null && activity.getClass().isAnnotationPresent(CacheResult.class)) {
            return (ListenableFuture<T>) cached;
         }
         return null;
      }
   }

   private void ended(ActivityRun<?> run) {
      synchronized (running) {
         running.remove(run.getHandle(), run);
         if (run.getActivity().getClass().isAnnotationPresent(CacheResult.class)) {
            cachedResults.put(run.getHandle(), run.getFuture());
         }
      }
   }
}
