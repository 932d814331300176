/*
 * Combines two futures into one future of a pair, waiting on the left one first and then the right
 * one. Each completed side is kept with a flag, so after a timeout or failure on the second side a
 * later get call waits only on what is still missing. Once finished, the pair is cached and
 * returned directly. Every wait on the inner futures runs between beginGetUnderlyingResults and
 * endGetUnderlyingResults, and the end call runs even when a get throws.
 */
package com.vmware.ovfs.util;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Given 2 futures, waits on both futures and returns an immutable pair when
 * the results are ready. Does not care if the 2 inner futures finished in
 * different order.
 */
class PairingFuture<L, R> extends CompositeFutureBase<Pair<L, R>> {
   private static final Logger logger = LoggerHelper.getLogger(PairingFuture.class);

   private final Future<L> leftFuture;
   private final Future<R> rightFuture;

   private L leftResult;
   /**
    * Flags are used instead of null checks because an inner future may legitimately return null.
    */
   private boolean hasLeftResult = false;
   private R rightResult;
   private boolean hasRightResult = false;

   /**
    * Non-null only once both sides are in, since ImmutablePair.of returns a pair object even when
    * both halves are null.
    */
   private Pair<L, R> result;

   public PairingFuture(
      Future<L> leftFuture,
      Future<R> rightFuture
   ) {
      // The base class receives both futures as a list, left first.
      super(Arrays.asList(new Future<?>[] { leftFuture, rightFuture }));
      this.leftFuture = leftFuture;
      this.rightFuture = rightFuture;
   }

   @Override
   public Pair<L, R> get() throws InterruptedException, ExecutionException {
      if (result != null) {
         return result;
      }
      beginGetUnderlyingResults();
      try {
         // If the left future throws, nothing is recorded and the next call asks it again.
         if (!hasLeftResult) {
            logger.trace("Getting result from left future {0}...", leftFuture);
            leftResult = leftFuture.get();
            hasLeftResult = true;
            logger.trace("Got result from left future {0}", leftFuture);
         }
         // If left succeeded but right throws, the stored left result is reused on the next call.
         if (!hasRightResult) {
            logger.trace("Getting result from right future {0}...", rightFuture);
            rightResult = rightFuture.get();
            hasRightResult = true;
            logger.trace("Got result from right future {0}", rightFuture);
         }
         result = ImmutablePair.of(leftResult, rightResult);
      } finally {
         endGetUnderlyingResults();
      }
      return result;
   }

   private static <T> T getFromFuture(
      Future<T> future,
      long allowedMillis,
      long start
   )
      throws TimeoutException, InterruptedException, ExecutionException {

      long now = System.currentTimeMillis();
      // The remaining budget is the allowed time minus time already spent since start. For
      // example, with 5000 ms allowed and 3200 ms spent on the left, the right gets 1800 ms.
      long allowedRemainingMillis = allowedMillis - (now - start);
      // A negative budget throws before the future is asked; exactly zero is still passed through
      // to get.
      if (allowedRemainingMillis < 0) {
         throw new TimeoutException("Took too long to get results");
      }
      logger.trace("Getting result from future {0}...", future);
      T result = future.get(allowedRemainingMillis, TimeUnit.MILLISECONDS);
      logger.trace("Got result from future {0}", future);
      return result;
   }

   @Override
   public Pair<L, R> get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {

      if (result != null) {
         return result;
      }
      // One deadline is shared across both sides rather than given to each future.
      long allowedMillis = unit.toMillis(timeout);
      long start = System.currentTimeMillis();
      beginGetUnderlyingResults();
      try {
         if (!hasLeftResult) {
            leftResult = getFromFuture(leftFuture, allowedMillis, start);
            hasLeftResult = true;
         }
         if (!hasRightResult) {
            rightResult = getFromFuture(rightFuture, allowedMillis, start);
            hasRightResult = true;
         }
         result = ImmutablePair.of(leftResult, rightResult);
      } finally {
         endGetUnderlyingResults();
      }
      return result;
   }
}
