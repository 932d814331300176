/*
 * Records that an OVF exceeds a count limit for VMs or vApps. It keeps the count, the count
 * without scale-out and the allowed maximum. The Measure chooses the message key and the
 * lower-case name. The three numbers fill the localizable message, which asOvfInputError embeds in
 * an INPUT-category OvfError whose value is the count.
 */
package com.vmware.ovfs.impl;

import com.vmware.ovfs.MessageKeys;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfMessage;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

/**
 * Specialization of a query error for size that includes limits.
 */
public class OvfSizeError extends OvfQueryError {

    /**
     * Each constant pairs a counted kind with the message key used when that kind's limit is
     * exceeded.
     */
    public static enum Measure {
        VM(MessageKeys.size_too_many_vms),

        VAPP(MessageKeys.size_too_many_vapps);

        private final MessageKeys messageKey;

        Measure(final MessageKeys messageKey) {
            this.messageKey = messageKey;
        }

        public MessageKeys getMessageKey() {
            return messageKey;
        }

        /**
         * Lower-casing uses a fixed English locale, so VM gives "vm" and VAPP gives "vapp"
         * whatever the default locale is.
         */
        public String getName() {
            return name().toLowerCase(Locale.ENGLISH);
        }

        public static Collection<Measure> getAll() {
            return Arrays.asList(values());
        }

    }

    private final Measure measure;
    private final int size;
    private final int sizeWithoutScaleOut;
    private final int max;

    /**
     * Package-private, so code outside this package creates instances through tooManyVMs or
     * tooManyVApps. Nothing checks that size actually exceeds max.
     */
    OvfSizeError(Measure measure, int size, int sizeWithoutScaleOut, int max) {
        this.measure = measure;
        this.size = size;
        this.sizeWithoutScaleOut = sizeWithoutScaleOut;
        this.max = max;
    }

    public Measure getMeasure() {
        return measure;
    }

    public int getSize() {
        return size;
    }

    public int getSizeWithoutScaleOut() {
        return sizeWithoutScaleOut;
    }

    public int getMax() {
        return max;
    }

    protected OvfError asOvfInputError() {
        OvfError ovfInputError = new OvfError();
        OvfMessage.Category category = OvfMessage.Category.INPUT;
        ovfInputError.setCategory(category);
        ovfInputError.setName(measure.getName());
        // The error value is the count including scale-out, not the count without it.
        ovfInputError.setValue(Integer.toString(size));
        ovfInputError.setMessage(getLocalizableMessage());

        return ovfInputError;
    }

    @Override
    public LocalizableMessage getLocalizableMessage() {
        MessageKeys messageKey = measure.getMessageKey();
        // The message arguments are ordered size, max, size without scale-out, which differs from
        // the constructor order. tooManyVMs(12, 10, 8) gives arguments 12, 8, 10.
        return messageKey.getLocalizable(
                Integer.valueOf(size), Integer.valueOf(max),
                Integer.valueOf(sizeWithoutScaleOut));
    }

    @Override
    public String toString() {
        return "Size " + size + " (" + sizeWithoutScaleOut +
               " without scaleout) " + "out of max " + max + " for " + measure;
    }

    public static OvfSizeError tooManyVMs(int size, int sizeWithoutScaleOut,
                                          int max) {
        return new OvfSizeError(Measure.VM, size, sizeWithoutScaleOut, max);
    }

    public static OvfSizeError tooManyVApps(int size, int sizeWithoutScaleOut,
                                            int max) {
        return new OvfSizeError(Measure.VAPP, size, sizeWithoutScaleOut, max);
    }

}
