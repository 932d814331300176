// Stand-in for the vAPI std error com.vmware.vapi.std.errors.Error (written from this project's calls).
package com.vmware.vapi.std.errors;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.vmware.vapi.std.LocalizableMessage;

public class Error extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private List<LocalizableMessage> messages = new ArrayList<>();

   public List<LocalizableMessage> getMessages() {
      return messages;
   }

   public void setMessages(List<LocalizableMessage> messages) {
      this.messages = messages;
   }

   @Override
   public String getMessage() {
      if (messages == null || messages.isEmpty()) {
         return getClass().getSimpleName();
      }
      return messages.stream().map(LocalizableMessage::getDefaultMessage).collect(Collectors.joining("; "));
   }
}
