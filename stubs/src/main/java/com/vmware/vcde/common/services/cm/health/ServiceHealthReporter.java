// Stand-in for the vCDE interface com.vmware.vcde.common.services.cm.health.ServiceHealthReporter (written from this project's calls).
package com.vmware.vcde.common.services.cm.health;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet;

import java.util.concurrent.Callable;

/** Reports the health of one part of the service. */
public interface ServiceHealthReporter extends Callable<HealthStatusServlet.StatusInfo> {
}
