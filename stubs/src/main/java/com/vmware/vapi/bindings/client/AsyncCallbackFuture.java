// Stand-in for the vAPI client type com.vmware.vapi.bindings.client.AsyncCallbackFuture (written from this project's calls).
package com.vmware.vapi.bindings.client;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncCallbackFuture<T> implements Future<T> {
   private T result;
   private RuntimeException error;
   private boolean done;
   private boolean cancelled;

   public synchronized void onResult(T result) {
      if (!done) {
         this.result = result;
         done = true;
         notifyAll();
      }
   }

   public synchronized void onError(RuntimeException error) {
      if (!done) {
         this.error = error;
         done = true;
         notifyAll();
      }
   }

   @Override
   public synchronized boolean cancel(boolean mayInterruptIfRunning) {
      if (done) {
         return false;
      }
      cancelled = true;
      done = true;
      notifyAll();
      return true;
   }

   @Override
   public synchronized boolean isCancelled() {
      return cancelled;
   }

   @Override
   public synchronized boolean isDone() {
      return done;
   }

   @Override
   public synchronized T get() throws InterruptedException, ExecutionException {
      while (!done) {
         wait();
      }
      return outcome();
   }

   @Override
   public synchronized T get(long timeout, TimeUnit unit)
         throws InterruptedException, ExecutionException, TimeoutException {
      long end = System.nanoTime() + unit.toNanos(timeout);
      while (!done) {
         long left = end - System.nanoTime();
         if (left <= 0) {
            throw new TimeoutException();
         }
         TimeUnit.NANOSECONDS.timedWait(this, left);
      }
      return outcome();
   }

   private T outcome() throws ExecutionException {
      if (cancelled) {
         throw new CancellationException();
      }
      if (error != null) {
         throw new ExecutionException(error);
      }
      return result;
   }
}
