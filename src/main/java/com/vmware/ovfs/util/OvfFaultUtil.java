/*
 * Builds vim OvfImportFailed and OvfExportFailed faults from vAPI-side problems. Issues and parse
 * errors become fault messages, each converted through ExceptionConverter in the collection's
 * iteration order, while a vAPI Error becomes the fault's cause instead. Each fault is only
 * created and returned, never thrown here.
 */
package com.vmware.ovfs.util;

import com.vmware.ovf.OvfIssue;
import com.vmware.vcde.util.ExceptionConverter;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.ParseIssue;
import com.vmware.vim.binding.vim.fault.OvfExportFailed;
import com.vmware.vim.binding.vim.fault.OvfImportFailed;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OvfFaultUtil {

   public static OvfImportFailed createImportFaultFromOvfIssues(
         Collection<OvfIssue> ovfIssues) {
      OvfImportFailed ovfImportFault = new OvfImportFailed();

      // The array is sized from size() and filled by a running index, giving one message per issue
      // in iteration order; an empty collection gives an empty array.
      LocalizableMessage[] messages = new LocalizableMessage[ovfIssues.size()];
      int i = 0;
      for (OvfIssue ovfIssue : ovfIssues) {
         messages[i++] = ExceptionConverter
               .convertVApiLocalizableMessageToVimLocalizableMessage(ovfIssue
                     .getLocalizableMessage());
      }
      ovfImportFault.setFaultMessage(messages);
      return ovfImportFault;
   }

   public static OvfImportFailed createImportFaultFromParseErrors(
         Collection<OvfError> errors) {
      OvfImportFailed ovfImportFault = new OvfImportFailed();
      List<LocalizableMessage> messages = new ArrayList<>();
      // Flattens every issue of every parse error into one list: two errors with two and three
      // issues yield five messages, error by error.
      for (OvfError parserError : errors) {
         for (ParseIssue parserIssue : parserError.getIssues()) {
            messages
                  .add(ExceptionConverter
                        .convertVApiLocalizableMessageToVimLocalizableMessage(parserIssue
                              .getMessage()));
         }
      }

      // An empty error collection, or errors without issues, produce an empty message array.
      ovfImportFault.setFaultMessage(messages
            .toArray(new LocalizableMessage[messages.size()]));
      return ovfImportFault;
   }

   /**
    * Converts the given Error to a vim OvfImportFailed Exception.
    *
    * @param error
    *           The Error.
    * @return The OvfImportFailed Exception.
    */
   public static OvfImportFailed createImportFaultFromApiError(com.vmware.vapi.std.errors.Error error) {
      OvfImportFailed ovfImportFault = new OvfImportFailed();
      // Sets only the converted cause; the fault carries no messages.
      ovfImportFault.setFaultCause(ExceptionConverter.convertToVimException(error));
      return ovfImportFault;
   }

   public static OvfExportFailed createExportFaultFromOvfIssues(
         Collection<OvfIssue> ovfIssues) {
      OvfExportFailed ovfExportFault = new OvfExportFailed();

      // Same ordering and sizing as the import variant, one message per issue.
      LocalizableMessage[] messages = new LocalizableMessage[ovfIssues.size()];
      int i = 0;
      for (OvfIssue ovfIssue : ovfIssues) {
         messages[i++] = ExceptionConverter
               .convertVApiLocalizableMessageToVimLocalizableMessage(ovfIssue
                     .getLocalizableMessage());
      }
      ovfExportFault.setFaultMessage(messages);
      return ovfExportFault;
   }

   /**
    * Converts the given Error to a vim OvfExportFailed Exception.
    *
    * @param error
    *           The Error.
    * @return The OvfExportFailed Exception.
    */
   public static OvfExportFailed createExportFaultFromApiError(com.vmware.vapi.std.errors.Error error) {
      OvfExportFailed ovfExportFault = new OvfExportFailed();
      // Same as the import variant: only the converted cause is set.
      ovfExportFault.setFaultCause(ExceptionConverter
            .convertToVimException(error));
      return ovfExportFault;
   }
}
