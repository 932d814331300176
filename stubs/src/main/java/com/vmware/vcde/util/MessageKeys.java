// Stand-in for the vCDE message keys com.vmware.vcde.util.MessageKeys (written from this project's calls).
package com.vmware.vcde.util;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

/** The messages of the vCDE utilities (bundle vcde/util.properties of the stand-ins). */
public enum MessageKeys implements BaseMessageKeys {
   not_implemented;

   private final MessageKeysUtil util = new MessageKeysUtil(this, "com.vmware.vcde.", "vcde.util");

   @Override
   public String getBundleKey() {
      return util.getBundleKey();
   }

   @Override
   public String getDefault(Object... args) {
      return util.getDefault(args);
   }

   @Override
   public LocalizableMessage getLocalizable(Object... args) {
      return util.getLocalizable(args);
   }
}
