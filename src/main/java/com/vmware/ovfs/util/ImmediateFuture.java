package com.vmware.ovfs.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that is complete on creation: it holds either a value or the
 * exception that {@link #get()} reports as the cause of an
 * {@link ExecutionException}.
 */
public class ImmediateFuture<T> implements Future<T> {
   private final T value;
   private final Throwable exception;

   public ImmediateFuture(T value) {
      this.value = value;
      this.exception = null;
   }

   /**
    * A null exception makes this a future whose value is null.
    */
   public ImmediateFuture(Throwable exception) {
      this.value = null;
      this.exception = exception;
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      // The future is already complete, so cancellation never succeeds and isCancelled stays
      // false.
      return false;
   }

   @Override
   public boolean isCancelled() {
      return false;
   }

   @Override
   public boolean isDone() {
      return true;
   }

   @Override
   public T get() throws ExecutionException {
      if (exception != null) {
         throw new ExecutionException(exception);
      }
      return value;
   }

   @Override
   public T get(long timeout, TimeUnit unit) throws ExecutionException {
      return get();
   }

   @Override
   public String toString() {
      return "ImmediateFuture[" + (exception != null ? exception : value) + "]";
   }
}
