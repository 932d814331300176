// Stand-in for the vCenter service host's health reporter of the vCenter connection.
package com.vmware.vapi.host;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.Status;
import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;
import com.vmware.vcde.common.services.cm.health.ServiceHealthReporter;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.util.Collections;

/** GREEN when vCenter gives its about info, RED with the reason otherwise. */
public class VcenterHealthReporter implements ServiceHealthReporter {

   private final VcVimHandleFactory vcVimHandleFactory;

   public VcenterHealthReporter(VcVimHandleFactory vcVimHandleFactory) {
      this.vcVimHandleFactory = vcVimHandleFactory;
   }

   @Override
   public StatusInfo call() {
      try (VcVimHandle vim = vcVimHandleFactory.borrow()) {
         String uuid = vim.getSvc().getAboutinfo().getInstanceUuid();
         return new StatusInfo(Status.GREEN, Collections.singletonList("vCenter " + uuid + " reachable at "
               + vim.getSvc().getUri()));
      } catch (RuntimeException e) {
         return new StatusInfo(Status.RED, Collections.singletonList("vCenter unreachable: " + e.getMessage()));
      }
   }
}
