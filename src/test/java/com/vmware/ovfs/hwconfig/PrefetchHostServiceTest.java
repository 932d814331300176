/*
 * Checks that the started host has scheduled a periodic prefetch on the background executor, due
 * within the hour interval. It then runs that task by hand on an emptied hardware config cache and
 * checks that both hosts and their builds are up to date afterwards.
 */
package com.vmware.ovfs.hwconfig;

import static com.vmware.vapi.host.SharedHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vapi.host.SharedHost;

import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PrefetchHostServiceTest {

   @Test
   void theStartSchedulesThePrefetchThatFillsTheCache() {
      assertEquals(3600, run("prefetchHostService getFetchIntervalInSec []").getInt("result"));
      ScheduledThreadPoolExecutor background =
            SharedHost.get().getContext().getBean("backgroundExecutorService", ScheduledThreadPoolExecutor.class);
      // The first periodic task in the executor queue is taken as the prefetch, and orElseThrow
      // fails the test if none is queued.
      RunnableScheduledFuture<?> prefetch = (RunnableScheduledFuture<?>) background.getQueue().stream()
            .filter(task -> ((RunnableScheduledFuture<?>) task).isPeriodic()).findFirst().orElseThrow();
      assertTrue(prefetch.getDelay(TimeUnit.SECONDS) <= 3600);

      HardwareConfigCache cache = SharedHost.get().getContext().getBean(HardwareConfigCache.class);
      cache.clear();
      // run the scheduled job now (it puts itself back in the queue for its next turn)
      background.remove(prefetch);
      prefetch.run();
      // A periodic future that runs without error is reset rather than completed, so isDone stays
      // false.
      assertFalse(prefetch.isDone());
      for (String host : new String[] { "HostSystem:host-10", "HostSystem:host-15" }) {
         assertTrue(cache.hasUpToDateForHost(host), host);
         assertTrue(cache.hasUpToDateForESXBuild(cache.getBuildForHost(host)), host);
      }
   }
}
