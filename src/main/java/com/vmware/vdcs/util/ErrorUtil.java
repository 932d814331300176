/*
 * Converts any throwable into a vAPI standard error that can be returned to API callers.
 * convertThrowableToVApiError first strips ExecutionException wrappers and returns existing vAPI
 * errors unchanged. It then maps storage placement failures, insufficient-resource faults,
 * busy-lock failures and datastore faults to specific error classes with message keys, and hands
 * every other throwable to ExceptionConverter. getDefaultMessages reduces localizable messages to
 * their default text. The callback classes in this package send activity failures through the
 * converter.
 */
package com.vmware.vdcs.util;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vcde.util.ExceptionConverter;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.lock.BusyEntityLockException;
import com.vmware.vdcs.storagefabric.api.StorageFabricPlacementException;
import com.vmware.vdcs.vm.MessageKeys;
import com.vmware.vim.binding.vim.fault.DatastoreNotWritableOnHost;
import com.vmware.vim.binding.vim.fault.InaccessibleDatastore;
import com.vmware.vim.binding.vim.fault.InsufficientResourcesFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.fault.InvalidDatastorePath;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class ErrorUtil {
    private static final Logger logger = LoggerHelper.getLogger(ErrorUtil.class);

    public static com.vmware.vapi.std.errors.Error convertThrowableToVApiError(Throwable t) {
        // unwrap the exception until it is not an execution exception
        while ((t instanceof ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }

        if (t instanceof com.vmware.vapi.std.errors.Error) {
            return (com.vmware.vapi.std.errors.Error) t;
        }

        // The message is normalized to an empty string so that the message-argument arrays built
        // below never contain null.
        String msg = t.getLocalizedMessage();
        if (msg == null) {
            msg = "";
        }

        com.vmware.vapi.std.errors.Error error = null;
        if (t instanceof StorageFabricPlacementException) {
            logger.error(t, "Placement exception observed in storage fabric");
            // A placement failure caused by InvalidState becomes NotAllowedInCurrentState, with
            // the placement messages as its single format argument. Any other cause becomes
            // UnableToAllocateResource, built directly from those messages.
            if (t.getCause() instanceof InvalidState) {
                error = VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                        MessageKeys.invalid_state, new Object[]{
                                ((StorageFabricPlacementException) t).getMessages()
                        });
            } else {
                error = VapiErrorBuilder.build(UnableToAllocateResource.class,
                        ((StorageFabricPlacementException) t).getMessages());
            }
        } else if (t instanceof InsufficientResourcesFault) {
            logger.error("InsufficientResourceFault is thrown. Convert to UnableToAllocateResource error");
            // This branch passes t.getLocalizedMessage() rather than the normalized msg, so the
            // argument can be null.
            error = VapiErrorBuilder.build(
                    UnableToAllocateResource.class,
                    MessageKeys.vc_insufficient_resource,
                    new Object[]{t.getLocalizedMessage()});
        } else if (t instanceof BusyEntityLockException) {
            error = VapiErrorBuilder.build(ResourceBusy.class,
                    MessageKeys.busy_entity, new Object[]{msg});
        } else if (t instanceof InvalidDatastore) {
            // The three subtype checks run only inside the InvalidDatastore branch. A datastore
            // fault that matches none of them still becomes UnableToAllocateResource with the
            // invalid_datastore key.
            if (t instanceof DatastoreNotWritableOnHost) {
                error = VapiErrorBuilder.build(
                        UnableToAllocateResource.class,
                        MessageKeys.datastore_not_writable, new Object[]{msg});
            } else if (t instanceof InaccessibleDatastore) {
                error = VapiErrorBuilder.build(ResourceInaccessible.class,
                        MessageKeys.inaccessible_datastore, new Object[]{msg});
            } else if (t instanceof InvalidDatastorePath) {
                error = VapiErrorBuilder.build(InvalidArgument.class,
                        MessageKeys.invalid_datastore, new Object[]{msg});
            } else {
                error = VapiErrorBuilder.build(UnableToAllocateResource.class,
                        MessageKeys.invalid_datastore, new Object[]{msg});
            }
        } else {
            // Delegate to the generic exception conversion api
            error = ExceptionConverter.convertToVApiError(t);
        }
        return error;
    }

    /**
     * The result has the same size and order as the input list. A null list throws
     * NullPointerException at messages.size().
     */
    public static List<String> getDefaultMessages(List<LocalizableMessage> messages) {
        List<String> defaultLocalizableMessages = new ArrayList<String>(
                messages.size());
        for (LocalizableMessage message : messages) {
            defaultLocalizableMessages.add(message.getDefaultMessage());
        }
        return defaultLocalizableMessages;
    }
}
