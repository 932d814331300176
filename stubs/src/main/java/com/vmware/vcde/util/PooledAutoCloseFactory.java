// Stand-in for the vCDE client pool com.vmware.vcde.util.PooledAutoCloseFactory (written from this project's calls).
package com.vmware.vcde.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

/** A pool of clients: getAutoCloseable() lends one (an idle one, else a new one); close() gives it back. */
public class PooledAutoCloseFactory<C> {

   private final Supplier<C> clientFactory;
   private final Deque<C> idle = new ArrayDeque<>();

   public PooledAutoCloseFactory(Supplier<C> clientFactory) {
      this.clientFactory = clientFactory;
   }

   public PooledAutoClose<C> getAutoCloseable() {
      C client;
      synchronized (idle) {
         client = idle.poll();
      }
      return new PooledAutoClose<>(this, client != null ? client : clientFactory.get());
   }

   private void giveBack(C client) {
      synchronized (idle) {
         idle.push(client);
      }
   }

   /** A lent client. */
   public static class PooledAutoClose<C> implements AutoCloseable {

      private final PooledAutoCloseFactory<C> pool;
      private C client;

      PooledAutoClose(PooledAutoCloseFactory<C> pool, C client) {
         this.pool = pool;
         this.client = client;
      }

      public C getClient() {
         if (client == null) {
            throw new IllegalStateException("The client was given back to the pool");
         }
         return client;
      }

      @Override
      public void close() {
         if (client != null) {
            pool.giveBack(client);
            client = null;
         }
      }
   }
}
