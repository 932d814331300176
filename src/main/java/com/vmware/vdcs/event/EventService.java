package com.vmware.vdcs.event;

import com.vmware.vim.binding.impl.vim.KeyAnyValueImpl;
import com.vmware.vim.binding.impl.vim.event.EventExImpl;
import com.vmware.vim.binding.vim.KeyAnyValue;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Posts events of this service to vCenter, as extended events (EventEx) of the
 * event types the service registered.
 */
@Component
public class EventService {
   private static final Logger logger = LoggerHelper.getLogger(EventService.class);

   /** Objects an event relates to, besides its target. */
   public static class EventContext implements Serializable {
      private static final long serialVersionUID = 1L;

      private ManagedObjectReference vmRef;

      public ManagedObjectReference getVmRef() {
         return vmRef;
      }

      public void setVmRef(ManagedObjectReference vmRef) {
         this.vmRef = vmRef;
      }

      @Override
      public String toString() {
         return "EventContext[vmRef=" + vmRef + "]";
      }
   }

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /**
    * Posts an event to vCenter.
    *
    * @param eventTypeId the id of the event type
    * @param arguments the arguments of the event type's message
    * @param userName the user who caused the event
    * @param message the formatted message, or null to let vCenter format it
    *        from the event type and arguments
    * @param targetName the name of the object the event is about
    * @param targetRef the object the event is about, may be null
    * @param severity the severity
    * @param context other objects the event relates to, may be null
    * @return a future that completes when vCenter has logged the event
    */
   public Future<Void> postEvent(String eventTypeId, Map<String, Object> arguments,
         String userName, String message, String targetName, ManagedObjectReference targetRef,
         Event.EventSeverity severity, EventContext context) {
      EventExImpl event = new EventExImpl();
      event.setEventTypeId(eventTypeId);
      event.setUserName(userName);
      event.setFullFormattedMessage(message);
      // Severity must not be null. vCenter receives the enum constant's name.
      event.setSeverity(severity.name());
      event.setObjectName(targetName);
      // Without a reference, the event names its object only by targetName.
      if (targetRef != null) {
         event.setObjectType(targetRef.getType());
         event.setObjectId(targetRef.getValue());
      }

      List<KeyAnyValue> values = new ArrayList<>();
      // Arguments must not be null. They are sent in the map's iteration order.
      for (Map.Entry<String, Object> argument : arguments.entrySet()) {
         values.add(keyValue(argument.getKey(), argument.getValue()));
      }
      if (context != null && context.getVmRef() != null) {
         // Only the moref value goes under key vm, added after the arguments. An argument already
         // named vm results in two entries with that key.
         values.add(keyValue("vm", context.getVmRef().getValue()));
      }
      // This is an empty array when there are no arguments and no VM.
      event.setArguments(values.toArray(new KeyAnyValue[0]));

      logger.debug("Posting event {0} on {1} ({2})", eventTypeId, targetRef, targetName);
      // The handle is released when this method returns, while the returned future may still be
      // pending.
      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         ManagedObjectReference eventManagerRef =
               handle.getSvc().getServiceInstanceContent().getEventManager();
         EventManager eventManager = handle.getServiceStubFactory().getClient()
               .createStub(EventManager.class, eventManagerRef);
         BlockingFuture<Void> future = new BlockingFuture<>();
         // No task info is attached to the event.
         eventManager.postEvent(event, null, future);
         return future;
      }
   }

   private static KeyAnyValue keyValue(String key, Object value) {
      KeyAnyValue keyValue = new KeyAnyValueImpl();
      keyValue.setKey(key);
      keyValue.setValue(value);
      return keyValue;
   }
}
