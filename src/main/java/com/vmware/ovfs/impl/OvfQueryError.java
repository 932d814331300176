/*
 * Exposes a subclass-built query error either as an OvfError or as an OvfWarning; subclasses
 * supply the error and its message.
 */
package com.vmware.ovfs.impl;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfWarning;

public abstract class OvfQueryError {

    protected abstract OvfError asOvfInputError();

    public OvfError asOvfError() {
        OvfError ovfInputError = asOvfInputError();
        return ovfInputError;
    }

    public OvfWarning asOvfWarning() {
        OvfError ovfInputError = asOvfInputError();
        // The warning is the subclass's error structure converted to the warning type.
        OvfWarning ovfInputWarning = ovfInputError._convertTo(OvfWarning.class);
        return ovfInputWarning;
    }

    public abstract LocalizableMessage getLocalizableMessage();
}
