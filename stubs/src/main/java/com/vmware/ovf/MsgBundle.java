// Stand-in for the OVF library's com.vmware.ovf.MsgBundle: localized texts by ovf:msgid.
package com.vmware.ovf;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MsgBundle implements Serializable {
   private static final long serialVersionUID = 1L;
   private final Map<String, String> messages = new HashMap<>();

   public Map<String, String> getMessages() {
      return messages;
   }
}
