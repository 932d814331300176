/*
 * Holds the data for one audit event: a target reference and name, an event context, and an
 * immutable map of named string arguments. Instances are made only through the nested Builder,
 * whose setters can be chained in any order before build copies the target fields and freezes the
 * argument map. VcEventHelper fills a Builder from library, item and entity ids and names, then
 * reads the getters back when it posts the event.
 */
package com.vmware.ovfs.events;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.vmware.vdcs.event.EventService;
import com.vmware.vim.binding.vim.external.ContentLibraryItem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.Map;

public class OvfAuditEvent {

   private final ManagedObjectReference targetRef;
   private final String targetName;
   private final EventService.EventContext eventContext;
   private final Map<String, Object> eventArgs;

   public static class Builder {
      private ManagedObjectReference targetRef;
      private String targetName;
      /**
       * Each Builder starts with its own fresh context, and build hands this same object to the
       * event, so calling contextVm on the Builder after build also changes the context of events
       * already built.
       */
      private EventService.EventContext eventContext = new EventService.EventContext();
      private ImmutableMap.Builder<String, Object> eventArgsBuilder = ImmutableMap.builder();

      public Builder targetItemId(String itemId) {
         // A null id leaves targetRef as it was, which is null if no earlier call set it;
         // otherwise IdUtils.toMoRef is given the ContentLibraryItem class, the id and null.
         if (itemId != null) {
            targetRef = IdUtils.toMoRef(ContentLibraryItem.class, itemId, null);
         }
         return this;
      }

      public Builder targetName(String name) {
         targetName = name;
         return this;
      }

      public Builder contextVm(ManagedObjectReference vmRef) {
         eventContext.setVmRef(vmRef);
         return this;
      }

      public Builder argLibraryId(String libraryId) {
         // Null becomes "" because ImmutableMap rejects null values; each key can be put only
         // once, since ImmutableMap.Builder.build throws IllegalArgumentException on duplicate
         // keys, for example after argLibraryId has been called twice.
         eventArgsBuilder.put("libraryId", Strings.nullToEmpty(libraryId));
         return this;
      }

      public Builder argLibraryName(String libraryName) {
         eventArgsBuilder.put("libraryName", Strings.nullToEmpty(libraryName));
         return this;
      }

      public Builder argItemId(String itemId) {
         eventArgsBuilder.put("libraryItemId", Strings.nullToEmpty(itemId));
         return this;
      }

      public Builder argItemName(String itemName) {
         eventArgsBuilder.put("libraryItemName", Strings.nullToEmpty(itemName));
         return this;
      }

      public Builder argEntityName(String entityName) {
         eventArgsBuilder.put("entityName", Strings.nullToEmpty(entityName));
         return this;
      }

      public Builder argEntityId(String entityId) {
         eventArgsBuilder.put("entityId", Strings.nullToEmpty(entityId));
         return this;
      }

      public OvfAuditEvent build() {
         return new OvfAuditEvent(this);
      }

   }

   private OvfAuditEvent(Builder builder) {
      targetRef = builder.targetRef;
      targetName = builder.targetName;
      eventContext = builder.eventContext;
      // The map is built here, so a duplicate argument key fails when the event is built and not
      // when the argument was added.
      eventArgs = builder.eventArgsBuilder.build();
   }


   public ManagedObjectReference getTargetRef() {
      return targetRef;
   }

   public String getTargetName() {
      return targetName;
   }

   public EventService.EventContext getEventContext() {
      return eventContext;
   }

   public Map<String, Object> getEventArgs() {
      return eventArgs;
   }

   @Override
   public String toString() {
      return MoreObjects.toStringHelper(this)
                        .add("targetRef", targetRef)
                        .add("targetName", targetName)
                        .add("eventContext", eventContext)
                        .add("eventArgs", eventArgs)
                        .toString();
   }
}
