// Stand-in for the vCDE interface com.vmware.vcde.localization.BaseMessageKeys (written from this project's calls).
package com.vmware.vcde.localization;

import com.vmware.vapi.std.LocalizableMessage;

/** A localizable message key, implemented by the MessageKeys enums. */
public interface BaseMessageKeys {
   /** The message id. */
   String getBundleKey();

   /** The message text (default locale), formatted with the arguments. */
   String getDefault(Object... args);

   LocalizableMessage getLocalizable(Object... args);
}
