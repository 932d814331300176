// Stand-in for the vAPI client call machinery of the content library and transfer services: answers on other threads.
package com.vmware.content.stub;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

final class Calls {
   private final ExecutorService executor = Executors.newFixedThreadPool(4, daemon("cls-vapi"));

   /** Runs the call on the service's threads and completes the caller's future with its result or error. */
   <T> void run(AsyncCallbackFuture<T> callback, Supplier<T> call) {
      executor.execute(() -> {
         T result;
         try {
            result = call.get();
         } catch (RuntimeException e) {
            callback.onError(e);
            return;
         }
         callback.onResult(result);
      });
   }

   void shutdown() {
      executor.shutdownNow();
   }

   static <E extends Error> E error(Class<E> type, String text, Object... args) {
      String[] texts = Arrays.stream(args).map(String::valueOf).toArray(String[]::new);
      String id = "com.vmware.content.stub." + type.getSimpleName();
      return VapiErrorBuilder.build(type, new LocalizableMessage(id, String.format(text, (Object[]) texts),
            Arrays.asList(texts)));
   }

   static ThreadFactory daemon(String prefix) {
      AtomicInteger count = new AtomicInteger();
      return runnable -> {
         Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
         thread.setDaemon(true);
         return thread;
      };
   }
}
