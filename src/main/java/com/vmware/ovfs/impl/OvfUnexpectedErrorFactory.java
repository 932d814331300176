package com.vmware.ovfs.impl;

import com.vmware.ovfs.MessageKeys;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vcde.util.ExceptionConverter;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vdcs.storagefabric.api.StorageFabricPlacementException;

import java.util.concurrent.ExecutionException;

/**
 * Factory that generates unexpected VAPI error from a throwable.
 * It checks if the root cause of execution exception is a VAPI error type
 * and returns it as a VAPI error or returns a generic VAPI error if
 * the root cause is not a VAPI error type.
 *
 */
public class OvfUnexpectedErrorFactory {

    public static com.vmware.vapi.std.errors.Error asVapiError(Throwable t) {
        Throwable root = t;
        // Nested ExecutionExceptions are unwrapped until a different type or one with no cause is
        // reached. In that case the ExecutionException itself is converted.
        while (root instanceof ExecutionException && root.getCause() != null) {
            root = root.getCause();
        }

        com.vmware.vapi.std.errors.Error error;
        if (root instanceof com.vmware.vapi.std.errors.Error) {
            error = (com.vmware.vapi.std.errors.Error) root;
        } else if (root instanceof StorageFabricPlacementException) {
            error = VapiErrorBuilder.build(
                    NotAllowedInCurrentState.class,
                    ((StorageFabricPlacementException) root).getMessages());
        } else {
            error = ExceptionConverter.convertToVApiError(root);
        }

        return error;
    }

    /**
     * A generic InternalServerError with a fixed message key and no arguments.
     */
    public static com.vmware.vapi.std.errors.Error noMessageVapiError() {
        com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(InternalServerError.class).append(
                MessageKeys.unexpected_error_no_message, new Object[0]).build();
        return error;
    }

}
