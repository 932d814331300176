/*
 * Converts vSphere faults raised during activities into standard vAPI error types, and builds the
 * NotFound and ResourceBusy errors that activities report for vApps and VMs. toVapiException tests
 * the fault against an instanceof chain in a fixed order and builds the matching vAPI error
 * through VapiErrorBuilder. The factory methods build errors that carry a message key and
 * arguments. All methods are static and share no state beyond one empty message list.
 */
package com.vmware.vdcs.vapp.activities;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vdcs.vapp.MessageKeys;
import com.vmware.vim.binding.vim.fault.ConcurrentAccess;
import com.vmware.vim.binding.vim.fault.DatastoreNotWritableOnHost;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InaccessibleDatastore;
import com.vmware.vim.binding.vim.fault.InsufficientResourcesFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.fault.InvalidDatastorePath;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.MigrationFault;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.fault.VmConfigFault;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Helper class for creating VAPI exceptions within activities
 *
 */
public class ExceptionUtils {

   /**
    * Shared empty list passed to VapiErrorBuilder for every mapped fault except the two name
    * faults, which carry a message key and the offending name instead.
    */
   private static final List<LocalizableMessage> NO_MESSAGES =
      Collections.emptyList();


   /**
    * Translates the given exception instance to a VAPI exception, if possible
    *
    * @param e
    *           Exception to translate
    * @return the exception given, or a converted VAPI exception
    */
   public static Throwable toVapiException (Throwable e) {
      // Branches are tried top to bottom and the first match wins, so a fault that is an instance
      // of several tested types gets the mapping of the earliest one; reordering branches can
      // change the result. A null input matches no branch and is returned as null.
      if (e instanceof DuplicateName) {
         DuplicateName dupNameEx = (DuplicateName)e;
         // The name taken from the fault is the single argument for the duplicate_name message.
         return VapiErrorBuilder.build (InvalidArgument.class,
            MessageKeys.duplicate_name, new Object[] { dupNameEx.getName() });
      } else if (e instanceof InvalidName) {
         InvalidName invalidNameEx = (InvalidName)e;
         return VapiErrorBuilder.build (InvalidArgument.class,
            MessageKeys.invalid_name, new Object[] { invalidNameEx.getName() });
      } else if (e instanceof com.vmware.vim.binding.vmodl.fault.InvalidArgument) {
         return VapiErrorBuilder.build (InvalidArgument.class, NO_MESSAGES);
      } else if (e instanceof InsufficientResourcesFault) {
         return VapiErrorBuilder.build (UnableToAllocateResource.class,
            NO_MESSAGES);
      } else if (e instanceof InvalidState) {
         return VapiErrorBuilder.build (NotAllowedInCurrentState.class,
            NO_MESSAGES);
      } else if (e instanceof ConcurrentAccess) {
         return VapiErrorBuilder.build (ResourceBusy.class, NO_MESSAGES);
      } else if (e instanceof VmConfigFault) {
         return VapiErrorBuilder.build (InvalidArgument.class, NO_MESSAGES);
      } else if (e instanceof FileFault) {
         return VapiErrorBuilder.build (InvalidArgument.class, NO_MESSAGES);
      } else if (e instanceof TaskInProgress) {
         return VapiErrorBuilder.build (ResourceBusy.class, NO_MESSAGES);
         // XXX check for power state as well?
      } else if (e instanceof InvalidDatastore) {
         // Specific datastore faults are tested before the fallback to UnableToAllocateResource
         // for any other InvalidDatastore; for example, an InaccessibleDatastore becomes
         // ResourceInaccessible.
         if (e instanceof DatastoreNotWritableOnHost) {
            return VapiErrorBuilder.build (UnableToAllocateResource.class,
               NO_MESSAGES);
         } else if (e instanceof InaccessibleDatastore) {
            return VapiErrorBuilder
               .build (ResourceInaccessible.class, NO_MESSAGES);
         } else if (e instanceof InvalidDatastorePath) {
            return VapiErrorBuilder.build (InvalidArgument.class, NO_MESSAGES);
         }
         return VapiErrorBuilder.build (UnableToAllocateResource.class,
            NO_MESSAGES);
      } else if (e instanceof MigrationFault) {
         return VapiErrorBuilder
            .build (UnableToAllocateResource.class, NO_MESSAGES);
      } else if (e instanceof ExecutionException) {
         // Failures from futures arrive wrapped, so the cause is translated recursively; nested
         // ExecutionExceptions are unwrapped until a non-wrapper or a null cause is reached.
         Throwable cause = e.getCause();
         return toVapiException (cause);
      } else {
         // Unrecognized throwables pass through unchanged, so callers can finish with the returned
         // value either way.
         return e;
      }
   }


   /**
    * Builds NotFound with the vapp_not_found key and the vApp id as its only message argument.
    */
   public static NotFound createVAppNotFoundException (String vAppId) {
      return VapiErrorBuilder.build (NotFound.class,
         MessageKeys.vapp_not_found, new Object[] { vAppId });
   }


   public static NotFound createVmNotFoundException (String vmId) {
      return VapiErrorBuilder.build (NotFound.class, MessageKeys.vm_not_found,
         new Object[] { vmId });
   }


   /**
    * Builds ResourceBusy with the vapp_busy key and an empty argument array.
    */
   public static ResourceBusy createVAppBusyException (String vAppId) {
      return VapiErrorBuilder.build (ResourceBusy.class, MessageKeys.vapp_busy,
         new Object[] {});
   }

}
