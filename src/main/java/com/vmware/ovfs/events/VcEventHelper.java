/*
 * Posts audit events for OVF deploy and capture operations through an injected EventService. Each
 * public method fills an OvfAuditEvent from the caller's ids and names, with the library item as
 * the event target, then hands it to postEvent. postEvent sends the event under the current user's
 * name and blocks until the post completes. Posting failures are logged and swallowed, so callers
 * never see them.
 */
package com.vmware.ovfs.events;

import com.vmware.vdcs.event.EventService;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.common.impl.SecurityContextHolder;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("vcEventHelper")
public class VcEventHelper {

   @Autowired
   private EventService eventService;

   private static Logger logger = LoggerHelper.getLogger(VcEventHelper.class.getName());

   /**
    * A missing username from SecurityContextHolder is sent as an empty string instead of null.
    */
   private String getUsername() {
      return SecurityContextHolder.getUsername() == null ? "" : SecurityContextHolder.getUsername();
   }

   public void postDeployEvent(OvfEventType eventType, String entityId, String entityName, String libraryName,
                                String libraryId, String libraryItemName, String libraryItemId,
                                Event.EventSeverity eventSeverity) {

      OvfAuditEvent auditEvent = new OvfAuditEvent.Builder().targetItemId(libraryItemId)
            .targetName(libraryItemName)
            .argEntityId(entityId)
            .argEntityName(entityName)
            .argLibraryId(libraryId)
            .argLibraryName(libraryName)
            .argItemId(libraryItemId)
            .argItemName(libraryItemName).build();
      postEvent(eventType, auditEvent, eventSeverity);
   }

   /**
    * Builds the same event as postDeployEvent, except that the Builder also records vmMoRef in the
    * event context.
    */
   public void postCaptureEvent(OvfEventType eventType, String entityId, ManagedObjectReference vmMoRef,
                                 String entityName, String libraryName, String libraryId, String libraryItemName,
                                 String libraryItemId, Event.EventSeverity eventSeverity) {

      OvfAuditEvent auditEvent = new OvfAuditEvent.Builder().contextVm(vmMoRef)
            .targetItemId(libraryItemId)
            .targetName(libraryItemName)
            .argEntityId(entityId)
            .argEntityName(entityName)
            .argLibraryId(libraryId)
            .argLibraryName(libraryName)
            .argItemId(libraryItemId)
            .argItemName(libraryItemName).build();
      postEvent(eventType, auditEvent, eventSeverity);
   }

   private void postEvent(OvfEventType eventType, OvfAuditEvent auditEvent, Event.EventSeverity severity) {

      // Passes the type id from the enum, the argument map, the user name, the target name, the
      // target reference and the severity; the two remaining positions are given null.
      Future<Void> future = eventService.postEvent(eventType.getEventTypeId(),
                                                   auditEvent.getEventArgs(),
                                                   getUsername(),
                                                   null,
                                                   auditEvent.getTargetName(),
                                                   auditEvent.getTargetRef(),
                                                   severity,
                                                   null);
      try {
         // Waiting on the Future makes a failed post surface here; any exception, an interrupt
         // included, is logged with the event details and is not rethrown.
         future.get();
      } catch(Exception e) {
         logger.error(e, "Exception while posting event of type {0} to VC. Event target name: {1}, " +
            "target ref: {2}, event args: {3}.", eventType.getEventTypeId(), auditEvent.getTargetName(),
            auditEvent.getTargetRef(), auditEvent.getEventArgs());
      }
   }
}
