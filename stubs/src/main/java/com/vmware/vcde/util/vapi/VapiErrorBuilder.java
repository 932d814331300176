// Stand-in for the vCDE utility com.vmware.vcde.util.vapi.VapiErrorBuilder (written from this project's calls).
package com.vmware.vcde.util.vapi;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcde.localization.BaseMessageKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Builds vAPI std errors of a given class carrying localizable messages. */
public class VapiErrorBuilder {

   private final Class<? extends Error> errorClass;
   private final List<LocalizableMessage> messages = new ArrayList<>();

   public VapiErrorBuilder(Class<? extends Error> errorClass) {
      this.errorClass = errorClass;
   }

   public VapiErrorBuilder append(BaseMessageKeys key, Object... args) {
      messages.add(key.getLocalizable(args));
      return this;
   }

   public Error build() {
      return build(errorClass, messages);
   }

   public static <E extends Error> E build(Class<E> errorClass, BaseMessageKeys key, Object... args) {
      return build(errorClass, key.getLocalizable(args));
   }

   public static <E extends Error> E build(Class<E> errorClass, LocalizableMessage message) {
      return build(errorClass, Collections.singletonList(message));
   }

   public static <E extends Error> E build(Class<E> errorClass, List<LocalizableMessage> messages) {
      E error;
      try {
         error = errorClass.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot create a " + errorClass.getName(), e);
      }
      error.setMessages(new ArrayList<>(messages));
      return error;
   }

   /** An InternalServerError with the message, caused by the throwable. */
   public static Error build(Throwable cause, BaseMessageKeys key, Object... args) {
      InternalServerError error = build(InternalServerError.class, key, args);
      error.initCause(cause);
      return error;
   }
}
