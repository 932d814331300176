package com.vmware.vdcs.storagefabric.api;

import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

/**
 * The storage fabric could not place (part of) a virtual machine. Carries the
 * messages explaining why; the cause, if any, is the vCenter fault behind it.
 */
public class StorageFabricPlacementException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private final List<LocalizableMessage> messages;

   public StorageFabricPlacementException(List<LocalizableMessage> messages, Throwable cause) {
      // The first message's default text becomes the exception message, and an empty list leaves
      // it null. A null list throws NullPointerException here.
      super(messages.isEmpty() ? null : messages.get(0).getDefaultMessage(), cause);
      this.messages = messages;
   }

   public List<LocalizableMessage> getMessages() {
      return messages;
   }
}
