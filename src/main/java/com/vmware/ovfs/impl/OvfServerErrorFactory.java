package com.vmware.ovfs.impl;

import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfMessage;

/**
 * Factory that converts an exception to an OvfError.SERVER that references
 * it as a VAPI error.
 */
public class OvfServerErrorFactory {

    /**
     * An exception that is already a VAPI error is kept as is. Any other goes through
     * OvfUnexpectedErrorFactory, which first unwraps ExecutionException chains.
     */
    public static OvfError asOvfServerError(Throwable e) {
        OvfError ovfServerError = new OvfError();
        ovfServerError.setCategory(OvfMessage.Category.SERVER);

        com.vmware.vapi.std.errors.Error error;
        if (e instanceof com.vmware.vapi.std.errors.Error) {
            error = (com.vmware.vapi.std.errors.Error) e;
        } else {
            error = OvfUnexpectedErrorFactory.asVapiError(e);
        }

        ovfServerError.setError(error);

        return ovfServerError;
    }

}
