/*
 * Base for futures that stand for a collection of underlying futures: cancel, isCancelled and
 * isDone fan out to every member. Subclasses wrap result gathering in begin/end calls that record
 * the calling thread, a guard that makes overlapping get calls fail instead of wait.
 */
package com.vmware.ovfs.util;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Collection;
import java.util.concurrent.Future;

abstract class CompositeFutureBase<V> implements Future<V> {
   private static final Logger logger = LoggerHelper.getLogger(CompositeFutureBase.class);
   protected final Collection<? extends Future<?>> underlyingFutures;
   private Thread underlyingCalledBy;

   public CompositeFutureBase(Collection<? extends Future<?>> underlyingFutures) {
      super();
      this.underlyingFutures = underlyingFutures;
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      // Every future gets a cancel attempt even after one fails; the result is true only if each
      // returned true, and true for an empty collection.
      boolean cancelled = true;
      for (Future<?> f : underlyingFutures) {
         logger.debug("Cancelling {0}...", f);
         boolean curCancelled = f.cancel(mayInterruptIfRunning);
         if (curCancelled == false) {
            cancelled = false;
            logger.debug("Failed to cancel {0}", f);
         } else {
            logger.debug("Cancelled {0}", f);
         }
      }
      return cancelled;
   }

   @Override
   public boolean isCancelled() {
      // True only when every member is cancelled; an empty collection counts as cancelled.
      for (Future<?> f : underlyingFutures) {
         if (f.isCancelled() == false) {
            return false;
         }
      }
      return true;
   }

   @Override
   public boolean isDone() {
      for (Future<?> f : underlyingFutures) {
         if (f.isDone() == false) {
            return false;
         }
      }
      return true;
   }

   protected synchronized void beginGetUnderlyingResults() {
      Thread currentThread = Thread.currentThread();
      // A second entrant, including the same thread re-entering, gets IllegalStateException rather
      // than blocking.
      if (underlyingCalledBy != null) {
         String msg =
            "Future is called by " + underlyingCalledBy + " and " + currentThread
            + " at the same time";
         logger.error(msg);
         logger.error("Info about future: {0}", this);
         throw new IllegalStateException(msg);
      }
      logger.trace("Thread {0} is locking", currentThread);
      underlyingCalledBy = currentThread;
   }

   protected synchronized void endGetUnderlyingResults() {
      logger.trace("Thread {0} is unlocking", underlyingCalledBy);
      // Called from finally blocks, so the marker is cleared even when gathering throws.
      underlyingCalledBy = null;
   }


}
