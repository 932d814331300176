// Stand-in for the vCDE utility com.vmware.vcde.util.ExceptionConverter (written from this project's calls).
package com.vmware.vcde.util;

import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.SystemError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Converts failures between the vAPI errors and the VIM faults. */
public final class ExceptionConverter {

   private ExceptionConverter() {
   }

   /** A vAPI error passes through; a missing managed object becomes NotFound, anything else an InternalServerError. */
   public static Error convertToVApiError(Throwable t) {
      if (t instanceof Error) {
         return (Error) t;
      }
      List<com.vmware.vapi.std.LocalizableMessage> messages = new ArrayList<>();
      if (t instanceof MethodFault && ((MethodFault) t).getFaultMessage() != null) {
         for (LocalizableMessage m : ((MethodFault) t).getFaultMessage()) {
            messages.add(convertVimLocalizableMessage(m));
         }
      }
      if (messages.isEmpty()) {
         String text = t.getMessage() != null ? t.getMessage() : t.toString();
         messages.add(new com.vmware.vapi.std.LocalizableMessage(
               t.getClass().getName(), text, Collections.<String>emptyList()));
      }
      Error error = t instanceof ManagedObjectNotFound ? new NotFound() : new InternalServerError();
      error.setMessages(messages);
      error.initCause(t);
      return error;
   }

   /** A VIM fault passes through; anything else becomes a SystemError with its messages. */
   public static MethodFault convertToVimException(Throwable t) {
      if (t instanceof MethodFault) {
         return (MethodFault) t;
      }
      SystemError fault = new SystemError(t == null ? null : t.getMessage());
      if (t == null) {
         return fault;
      }
      fault.setReason(t.getMessage() != null ? t.getMessage() : t.toString());
      if (t instanceof Error) {
         List<com.vmware.vapi.std.LocalizableMessage> messages = ((Error) t).getMessages();
         LocalizableMessage[] vim = new LocalizableMessage[messages.size()];
         for (int i = 0; i < vim.length; i++) {
            vim[i] = convertVApiLocalizableMessageToVimLocalizableMessage(messages.get(i));
         }
         fault.setFaultMessage(vim);
      }
      fault.initCause(t);
      return fault;
   }

   /** Same id (key), text and arguments (as args "0", "1", ...). */
   public static LocalizableMessage convertVApiLocalizableMessageToVimLocalizableMessage(
         com.vmware.vapi.std.LocalizableMessage message) {
      LocalizableMessage vim = new LocalizableMessage();
      vim.setKey(message.getId());
      vim.setMessage(message.getDefaultMessage());
      List<String> args = message.getArgs() != null ? message.getArgs() : Collections.<String>emptyList();
      KeyAnyValue[] vimArgs = new KeyAnyValue[args.size()];
      for (int i = 0; i < vimArgs.length; i++) {
         vimArgs[i] = new KeyAnyValue();
         vimArgs[i].setKey(String.valueOf(i));
         vimArgs[i].setValue(args.get(i));
      }
      vim.setArg(vimArgs);
      return vim;
   }

   private static com.vmware.vapi.std.LocalizableMessage convertVimLocalizableMessage(LocalizableMessage m) {
      List<String> args = new ArrayList<>();
      if (m.getArg() != null) {
         for (KeyAnyValue arg : m.getArg()) {
            args.add(String.valueOf(arg.getValue()));
         }
      }
      return new com.vmware.vapi.std.LocalizableMessage(m.getKey(), m.getMessage(), args);
   }
}
