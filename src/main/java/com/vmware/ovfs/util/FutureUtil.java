package com.vmware.ovfs.util;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vdcs.util.VdcsFutureCallback;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.Pair;

public class FutureUtil {
   /**
    * Merges every result into a fresh OvfParamsResult, so the inputs are not modified. An empty
    * collection yields an empty result.
    */
   private static class OvfParamsResultReducer
         implements Reducer<OvfParamsResult, OvfParamsResult> {
      @Override
      public OvfParamsResult reduce(Collection<OvfParamsResult> input) {
         OvfParamsResult result = new OvfParamsResult();
         for (OvfParamsResult each : input) {
            result.addResult(each);
         }
         return result;
      }

      /**
       * The reducer keeps no state between calls, so one shared instance serves all combined
       * futures.
       */
      static final OvfParamsResultReducer INSTANCE =
            new OvfParamsResultReducer();
   }

   public static <F, T> Future<T> reduce(Collection<Future<F>> underlyingFutures,
         Reducer<F, T> reducer) {
      return new ReducingFuture<>(underlyingFutures, reducer);
   }

   /**
    * The combined result comes from OvfParamsResultReducer, which merges each underlying result in
    * collection order.
    */
   public static Future<OvfParamsResult> combineParamsResults(Collection<Future<OvfParamsResult>> futures) {
      return reduce(futures, OvfParamsResultReducer.INSTANCE);
   }

   public static <F, T> Future<T> transform(Future<F> underlyingFuture,
         Function<F, T> transformer) {
      return new TransformingFuture<>(underlyingFuture, transformer);
   }

   /**
    * Helper function to register a VdcsFutureCallback for the given
    * asyncContext on the future.
    */
   public static <T> void addVdcsFutureCallback(ListenableFuture<T> future,
         AsyncContext<T> asyncContext) {
      VdcsFutureCallback<T> callback = new VdcsFutureCallback<>(asyncContext);
      // The callback reports the future's outcome through asyncContext, so the caller must not
      // complete that context itself.
      Futures.addCallback(future, callback);
   }

   /**
    * Pairs two futures into a single future whose result is a pair of the two.
    *
    * @param leftFuture The future whose result is to be on the left of the pair.
    * @param rightFuture The future whose result is to be on the right of the pair.
    * @return A future whose result will be a pair containing the results of the
    * underlying futures.
    */
   public static <L, R> Future<Pair<L, R>> pair(Future<L> leftFuture, Future<R> rightFuture) {
      return new PairingFuture<>(leftFuture, rightFuture);
   }

   /**
    * Combine one or more futures into a single future with Void result.
    *
    * @param futures The futures to be combined.
    * @return A future combining the underlying futures.
    * <P>
    * The underlying futures may have any return type.
    */
   public static Future<Void> combineVoid(Collection<Future<?>> futures) {
      return new CombineVoidFuture(futures);
   }

   /**
    * A version of {@link #combineVoid(Collection)} that takes a variable number of
    * Future&lt;?&gt;s.
    */
   public static Future<Void> combineVoid(Future<?>... futures) {
      // Arrays.asList wraps the varargs array without copying it. Calling with no arguments passes
      // an empty collection.
      return combineVoid(Arrays.asList(futures));
   }
}
