/*
 * Combines a fixed, ordered set of futures into one result. Each get waits on the underlying
 * futures in the order the collection gave them, appends each result to a list, then hands the
 * full list to the reducer once and caches its output for later calls. The results list outlives a
 * single call, so a get that fails or times out part way keeps the results already read, and the
 * next get resumes at the first future not yet read. Every wait is bracketed by the inherited
 * begin and end calls, and the end call runs in a finally block.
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

/**
 * Waits on all the underlying futures, in order, and returns the reducer's
 * combination of their results.
 */
class ReducingFuture<F, T> extends CompositeFutureBase<T> {
   private static final Logger logger = LoggerHelper.getLogger(ReducingFuture.class);
   private final List<Future<F>> orderedFutures;
   /**
    * Holds the results in the same order as orderedFutures, so its size is also the index of the
    * next future to wait on.
    */
   private final List<F> results = new ArrayList<>();
   private final Reducer<F, T> reducer;
   private T result;
   private boolean hasResult = false;

   public ReducingFuture(Collection<Future<F>> underlyingFutures, Reducer<F, T> reducer) {
      super(underlyingFutures);
      // A list copy fixes the order that the results are read in and handed to the reducer.
      this.orderedFutures = new ArrayList<>(underlyingFutures);
      this.reducer = reducer;
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      if (hasResult) {
         return result;
      }
      beginGetUnderlyingResults();
      try {
         while (results.size() < orderedFutures.size()) {
            int index = results.size();
            logger.trace("Getting result from future #{0}...", index);
            results.add(orderedFutures.get(index).get());
            logger.trace("Got result from future #{0}", index);
         }
         // The reducer runs only after every future has produced a result, and because hasResult
         // is then set it never runs twice.
         result = reducer.reduce(results);
         hasResult = true;
      } finally {
         endGetUnderlyingResults();
      }
      return result;
   }

   @Override
   public T get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {

      if (hasResult) {
         return result;
      }
      long allowedMillis = unit.toMillis(timeout);
      long start = System.currentTimeMillis();
      beginGetUnderlyingResults();
      try {
         while (results.size() < orderedFutures.size()) {
            // The budget covers the whole call, not each future. For example, with a 2000 ms
            // timeout, if the first future takes 1500 ms, the second gets at most 500 ms.
            long allowedRemainingMillis = allowedMillis - (System.currentTimeMillis() - start);
            // Only a negative remainder times out here, so an exactly used-up budget still makes a
            // zero-wait get on the next future.
            if (allowedRemainingMillis < 0) {
               throw new TimeoutException("Took too long to get results");
            }
            int index = results.size();
            logger.trace("Getting result from future #{0} with timeout {1} ms...",
                  index, allowedRemainingMillis);
            results.add(orderedFutures.get(index).get(allowedRemainingMillis,
                  TimeUnit.MILLISECONDS));
         }
         result = reducer.reduce(results);
         hasResult = true;
      } finally {
         endGetUnderlyingResults();
      }
      return result;
   }
}
