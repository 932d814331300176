package com.vmware.ovfs.cm.healthstatus;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet;
import com.vmware.vcde.common.services.cm.health.HealthStatusGenerator;
import com.vmware.vcde.common.services.cm.health.ServiceHealthReporter;
import com.vmware.vcde.common.services.cm.health.impl.HealthStatusUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A health status generator that merges the status of all the registered health reporters.
 * This generator also makes it possible to register and unregister the health reporters.
 */
public class OvfHealthStatusGenerator implements HealthStatusGenerator {
   /**
    * The list is static, so every instance of this generator shares one set of reporters. The
    * synchronized wrapper makes single add and remove calls thread-safe.
    */
   private static final List<ServiceHealthReporter> healthReporters = Collections.synchronizedList(new LinkedList<>());

   /**
    * Use this method to register a health reporters that should be part of the general health of this service
    * @param svcHealthReporters one or more health reporter.
    */
   public void registerHealthReporters(ServiceHealthReporter... svcHealthReporters) {
      for (ServiceHealthReporter healthReporter : svcHealthReporters) {
         healthReporters.add(healthReporter);
      }
   }

   /**
    * Use this method to unregister a health reporter that has been previously registered
    * @param healthReporter the health reporter to be unregistered
    */
   public void unregisterHealthReporter(ServiceHealthReporter healthReporter) {
      // Removes only the first equal entry, so a reporter registered twice still takes part once.
      // An unknown reporter is ignored.
      healthReporters.remove(healthReporter);
   }

   @Override
   public HealthStatusServlet.StatusInfo call() throws Exception {
      // Reporters are called in registration order. An exception from any reporter propagates, and
      // no merged status is returned. With no reporters, an empty list is merged.
      final List<HealthStatusServlet.StatusInfo> statusInfos = new ArrayList<>(healthReporters.size());
      for (ServiceHealthReporter healthReporter : healthReporters) {
         statusInfos.add(healthReporter.call());
      }

      return HealthStatusUtil.mergeStatus(statusInfos);
   }
}
