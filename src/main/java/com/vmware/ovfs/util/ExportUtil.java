/*
 * Resolves the export source in an OVF export create-spec to exactly one vApp or VM id and a
 * validated managed object reference, raising vAPI InvalidArgument or NotFound errors when it
 * cannot. It also makes names safe by turning special characters into underscores. getEntityRef
 * calls getEntityId first, so both apply the same one-of-two rule to the source.
 */
package com.vmware.ovfs.util;

import com.vmware.ovfs.MessageKeys;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ExportSessionTypes;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import org.apache.commons.lang3.StringUtils;

public class ExportUtil {
   private static final Logger logger =
         LoggerHelper.getLogger(ExportUtil.class);
   /**
    * Holds one underscore for each character in the special-character set, so replaceChars maps
    * each of them by position to '_'. The two strings must stay equal in length.
    */
   private static final String UNDERSCORE_CHARS_STRING =
         StringUtils.repeat('_', ":;,?|!@#$^&(){}[]<>~`+*=\"'/\\".length());

   private static Error invalidArgument(MessageKeys messageKey) {
      Error invalidArgument = new VapiErrorBuilder(InvalidArgument.class)
            .append(messageKey)
            .build();
      return invalidArgument;
   }

   public static String getEntityId(ExportSessionTypes.SourceInfo sourceInfo)
         throws InvalidArgument {
      String vappId = sourceInfo.getVappId();
      String vmId = sourceInfo.getVmId();
      // Exactly one of the vApp id and the VM id must be set. Neither or both is rejected, each
      // with its own message key, and sourceInfo itself must be non-null.
      if (vappId == null && vmId == null) {
         logger.error("Neither vApp nor VM id set in create-spec");
         throw invalidArgument(MessageKeys.export_invalid_source);
      }
      if (vappId != null && vmId != null) {
         logger.error("Both vApp and VM are set in create-spec ({0} respectively {1})",
               vappId, vmId);
         throw invalidArgument(MessageKeys.export_invalid_source_both);
      }
      return (vappId != null ? vappId : vmId);
   }

   public static ManagedObjectReference getEntityRef(ExportSessionTypes.SourceInfo sourceInfo)
         throws InvalidArgument, NotFound {
      String entityId = getEntityId(sourceInfo);
      ManagedObjectReference entityRef;
      // The reference type follows whichever id getEntityId accepted. A null reference from the
      // lookup is reported as NotFound naming that id.
      if (sourceInfo.getVappId() != null) {
         entityRef = IdUtils.getValidatedMoRef(entityId, VirtualApp.class);
      } else {
         entityRef =
               IdUtils.getValidatedMoRef(entityId, VirtualMachine.class);
      }
      if (entityRef != null) {
         return entityRef;
      }
      Error error = new VapiErrorBuilder(NotFound.class)
            .append(MessageKeys.object_not_found, entityId)
            .build();
      throw error;
   }

   /**
    * @param stringWithSpecialChars A string that may contain invalid characters
    * @return A string with invalid characters replaced by underscore
    */
   public static String encodeSpecialChars(String stringWithSpecialChars) {
      // For example "a:b/c" becomes "a_b_c". Characters outside the set pass through unchanged,
      // and null input returns null.
      return StringUtils.replaceChars(stringWithSpecialChars,
            ":;,?|!@#$^&(){}[]<>~`+*=\"'/\\", UNDERSCORE_CHARS_STRING);
   }

}
