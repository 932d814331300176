// Stand-in for the component manager health servlet com.vmware.cis.cm.common.endpoint.HealthStatusServlet (holder of StatusInfo).
package com.vmware.cis.cm.common.endpoint;

import java.util.List;

public class HealthStatusServlet {
   // Health levels, from the best to the worst.
   public enum Status { GREEN, YELLOW, RED }

   public static class StatusInfo {
      private final Status status;
      private final List<String> messages;

      public StatusInfo(Status status, List<String> messages) {
         this.status = status;
         this.messages = messages;
      }

      public Status getStatus() {
         return status;
      }

      public List<String> getMessages() {
         return messages;
      }

      @Override
      public String toString() {
         return status + " " + messages;
      }
   }
}
