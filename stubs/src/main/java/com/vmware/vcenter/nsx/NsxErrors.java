// Helper of the NSX stand-ins (com.vmware.vcenter.nsx.impl): builds their vAPI errors.
package com.vmware.vcenter.nsx;

import java.util.Collections;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;

public final class NsxErrors {
   private NsxErrors() {
   }

   public static <E extends Error> E error(E error, String id, String text) {
      error.setMessages(Collections.singletonList(new LocalizableMessage(id, text, Collections.emptyList())));
      return error;
   }
}
