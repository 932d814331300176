/*
 * Maps each of four deploy and export outcomes to a fixed event type id string, which
 * VcEventHelper passes as the event type when it posts an event.
 */
package com.vmware.ovfs.events;

public enum OvfEventType {
   DEPLOY_SUCCESS_EVENT("com.vmware.ovfs.DeployEvent"),
   DEPLOY_FAILURE_EVENT("com.vmware.ovfs.DeployFailEvent"),
   EXPORT_SUCCESS_EVENT("com.vmware.ovfs.ExportEvent"),
   EXPORT_FAILURE_EVENT("com.vmware.ovfs.ExportFailEvent");

   private final String eventTypeId;

   OvfEventType(String eventTypeId) {
      this.eventTypeId = eventTypeId;
   }

   public String getEventTypeId() {
      return eventTypeId;
   }
}
