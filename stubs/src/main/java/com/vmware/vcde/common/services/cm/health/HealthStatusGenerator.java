// Stand-in for the vCDE interface com.vmware.vcde.common.services.cm.health.HealthStatusGenerator (written from this project's calls).
package com.vmware.vcde.common.services.cm.health;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet;

import java.util.concurrent.Callable;

/** Produces the health status of the whole service. */
public interface HealthStatusGenerator extends Callable<HealthStatusServlet.StatusInfo> {
}
