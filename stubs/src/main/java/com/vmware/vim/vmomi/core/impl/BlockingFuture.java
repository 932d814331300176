// Stand-in for the vmomi client type com.vmware.vim.vmomi.core.impl.BlockingFuture (written from this project's calls).
package com.vmware.vim.vmomi.core.impl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.vmware.vim.vmomi.core.Future;

/** A future whose get() blocks until set() or setException() is called. */
public class BlockingFuture<T> implements Future<T> {

   private final CompletableFuture<T> result = new CompletableFuture<>();

   @Override
   public void set(T value) {
      result.complete(value);
   }

   @Override
   public void setException(Exception fault) {
      result.completeExceptionally(fault);
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      return result.get();
   }

   @Override
   public T get(long timeout, TimeUnit unit)
         throws InterruptedException, ExecutionException, TimeoutException {
      return result.get(timeout, unit);
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      return result.cancel(mayInterruptIfRunning);
   }

   @Override
   public boolean isCancelled() {
      return result.isCancelled();
   }

   @Override
   public boolean isDone() {
      return result.isDone();
   }
}
