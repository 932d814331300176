// Stand-in for the activity toolkit type com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory (written from this project's calls).
package com.vmware.vcloud.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Turns plain futures into listenable ones (a pool thread waits for each plain future). */
public class ListenableFutureFactory {

   private final ExecutorService waiters = Executors.newCachedThreadPool(
         new ThreadFactoryBuilder().setDaemon(true).setNameFormat("listenable-future-%d").build());

   public <T> ListenableFuture<T> toListenableFuture(Future<T> future) {
      if (future instanceof ListenableFuture) {
         return (ListenableFuture<T>) future;
      }
      return JdkFutureAdapters.listenInPoolThread(future, waiters);
   }
}
