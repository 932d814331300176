// Stand-in for the vCDE utility com.vmware.vcde.common.services.cm.health.impl.HealthStatusUtil (written from this project's calls).
package com.vmware.vcde.common.services.cm.health.impl;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.Status;
import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;

import java.util.ArrayList;
import java.util.List;

public final class HealthStatusUtil {

   private HealthStatusUtil() {
   }

   /** The worst of the statuses (GREEN when there are none), with the messages of all of them. */
   public static StatusInfo mergeStatus(List<StatusInfo> statusInfos) {
      Status worst = Status.GREEN;
      List<String> messages = new ArrayList<>();
      for (StatusInfo info : statusInfos) {
         if (info.getStatus().compareTo(worst) > 0) {
            worst = info.getStatus();
         }
         if (info.getMessages() != null) {
            messages.addAll(info.getMessages());
         }
      }
      return new StatusInfo(worst, messages);
   }
}
