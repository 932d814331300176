package com.vmware.ovfs.impl;

import com.vmware.ovfs.MessageKeys;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfMessage;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Query error described by a message key and its arguments.
 */
public class OvfPreInstantiateError extends OvfQueryError
      implements Serializable {

   private static final long serialVersionUID = 1L;


   // Message key and arguments used to build the localizable message.
   private final MessageKeys messageKey;

   private final Object[] args;

   /**
    * Creates a new instance of the error.
    *
    * @param messageKey
    *        The i18n message key suffix to resolve texts for the error.
    * @param args
    *        The arguments for the message string from {@code messageKey}.
    */
   public OvfPreInstantiateError(MessageKeys messageKey, Object... args) {
      this.messageKey = messageKey;
      // The varargs array is stored as given, so later changes to a caller's array show in the
      // message.
      this.args = args;
   }

   protected OvfError asOvfInputError() {
      final OvfError ovfInputError = new OvfError();
      ovfInputError.setCategory(OvfMessage.Category.INPUT);
      // No input name or value is attached; only the message describes the error.
      ovfInputError.setName("");
      ovfInputError.setValue("");
      ovfInputError.setMessage(getLocalizableMessage());
      return ovfInputError;
   }

   @Override
   public String toString() {
      // For example, args ("x", 2) print as the key followed by "[x, 2]".
      return this.messageKey + " " + Arrays.asList(this.args);
   }

   @Override
   public LocalizableMessage getLocalizableMessage() {
      return this.messageKey.getLocalizable(this.args);
   }
}
