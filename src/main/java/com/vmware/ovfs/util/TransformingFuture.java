package com.vmware.ovfs.util;

import com.google.common.base.Function;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future whose result is the transformer applied to the underlying
 * future's result. A runtime exception thrown by the transformer is reported
 * as the cause of an {@link ExecutionException}, like a failure of the
 * underlying future.
 */
class TransformingFuture<F, T> implements Future<T> {
   private final Future<F> underlyingFuture;
   private final Function<F, T> transformer;

   public TransformingFuture(Future<F> underlyingFuture, Function<F, T> transformer) {
      this.underlyingFuture = underlyingFuture;
      this.transformer = transformer;
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      // Cancelling reaches the underlying future, so a later get throws its CancellationException
      // and the transformer never runs.
      return underlyingFuture.cancel(mayInterruptIfRunning);
   }

   @Override
   public boolean isCancelled() {
      return underlyingFuture.isCancelled();
   }

   @Override
   public boolean isDone() {
      return underlyingFuture.isDone();
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      return transform(underlyingFuture.get());
   }

   @Override
   public T get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
      return transform(underlyingFuture.get(timeout, unit));
   }

   /**
    * Runs on every get call, so the transformer is applied again each time. Wrapping its runtime
    * exceptions keeps callers to a single ExecutionException path.
    */
   private T transform(F input) throws ExecutionException {
      try {
         return transformer.apply(input);
      } catch (RuntimeException e) {
         throw new ExecutionException(e);
      }
   }
}
