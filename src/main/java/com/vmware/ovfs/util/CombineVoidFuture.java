/*
 * Waits on a list of futures one at a time, in the collection's iteration order, and yields null
 * once each has finished; results are read only for tracing. A cursor keeps progress between
 * calls, so a later get resumes at the first unfinished future, and each get is bracketed by the
 * base class's begin/end guard.
 */
package com.vmware.ovfs.util;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Returns null when all the underlying futures are complete */
class CombineVoidFuture extends CompositeFutureBase<Void> implements Future<Void> {
   private static final Logger logger = LoggerHelper.getLogger(CombineVoidFuture.class);
   private final List<Future<?>> orderedFutures;
   /**
    * Index of the first future not yet seen complete; it only moves forward.
    */
   private int currentIndex = 0;

   public CombineVoidFuture(Collection<Future<?>> underlyingFutures) {
      super(underlyingFutures);
      orderedFutures = new ArrayList<>(underlyingFutures);
   }

   @Override
   public Void get() throws InterruptedException, ExecutionException {
      beginGetUnderlyingResults();
      try {
         while (currentIndex < orderedFutures.size()) {
            Future<?> future = orderedFutures.get(currentIndex);
            logger.trace("Getting result from future #{0}...", currentIndex);
            // If this future failed, its ExecutionException propagates and currentIndex stays
            // here, so a later get waits on the same future again.
            Object underlyingResult = future.get();
            logger.trace("Got result from future #{0}: {1}", currentIndex, underlyingResult);
            currentIndex++;
         }
      } finally {
         endGetUnderlyingResults();
      }
      return null;
   }

   @Override
   public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      if (currentIndex == orderedFutures.size()) {
         // Avoid further work
         return null;
      }

      // One budget covers all futures: with a 1000 ms timeout, if the first takes 600 ms the next
      // is given about 400 ms.
      long allowedMillis = unit.toMillis(timeout);
      long start = System.currentTimeMillis();
      beginGetUnderlyingResults();
      try {
         while (currentIndex < orderedFutures.size()) {
            long now = System.currentTimeMillis();
            long allowedRemainingMillis = allowedMillis - (now - start);
            // Zero remaining still reaches future.get with a zero wait, which throws
            // TimeoutException unless that future is done.
            if (allowedRemainingMillis < 0) {
               throw new TimeoutException("Took too long to get results");
            }
            Future<?> future = orderedFutures.get(currentIndex);
            logger.trace("Getting result from future #{0} with timeout {1} ms ({2})...",
                  currentIndex, allowedRemainingMillis, future);
            Object underlyingResult = future.get(allowedRemainingMillis, TimeUnit.MILLISECONDS);
            logger.trace("Got result from future #{0}: {1}", currentIndex, underlyingResult);
            currentIndex++;
         }
      } finally {
         endGetUnderlyingResults();
      }
      return null;
   }
}
