/*
 * Checks the health status that the shared host's ovfHealthStatusGenerator bean builds, first from
 * the reporters the host already has and then with two extra reporters added and removed. The
 * status is read through the host's command runner as a status word followed by a bracketed list
 * of the reporters' messages.
 */
package com.vmware.ovfs.cm.healthstatus;

import static com.vmware.vapi.host.SharedHost.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.Status;
import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;
import com.vmware.vapi.host.SharedHost;
import com.vmware.vcde.common.services.cm.health.ServiceHealthReporter;

import java.util.List;

import org.junit.jupiter.api.Test;

class OvfHealthStatusGeneratorTest {

   @Test
   void theHostsReportersAreMerged() {
      String status = run("ovfHealthStatusGenerator call []").getString("result");
      // The \S+ lets any single token stand between the two words, so the check does not depend on
      // that value.
      assertTrue(status.matches("GREEN \\[Database reachable, vCenter \\S+ reachable at https://127.0.0.1/sdk]"), status);
   }

   @Test
   void theWorstStatusWinsAndUnregisteredReportersDropOut() {
      OvfHealthStatusGenerator generator = SharedHost.get().getContext().getBean(OvfHealthStatusGenerator.class);
      ServiceHealthReporter slow = () -> new StatusInfo(Status.YELLOW, List.of("slow"));
      ServiceHealthReporter down = () -> new StatusInfo(Status.RED, List.of("down"));
      // The checks use endsWith because the two lambdas' messages are expected after the host's
      // own, with RED from down winning over YELLOW from slow.
      generator.registerHealthReporters(slow, down);
      try {
         assertTrue(status().startsWith("RED [") && status().endsWith(", slow, down]"), status());
         generator.unregisterHealthReporter(down);
         assertTrue(status().startsWith("YELLOW [") && status().endsWith(", slow]"), status());
      } finally {
         // Unregistering in finally restores the shared bean's reporters even when an assert
         // fails, because other tests see the same generator.
         generator.unregisterHealthReporter(slow);
         generator.unregisterHealthReporter(down);
      }
      assertTrue(status().startsWith("GREEN"));
   }

   private static String status() {
      return run("ovfHealthStatusGenerator call []").getString("result");
   }
}
