/*
 * Narrows optional Long API fields to int. A value outside the allowed range is rejected with an
 * InvalidArgument error that names the field, the bounds and the value. A null input gives a
 * caller-supplied default for signed fields and null for unsigned ones.
 */
package com.vmware.vdcs.util;

import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vdcs.common.MessageKeys;

public class LongUtils {
    public static int expectInt(Long num, String fieldName, int defaultVal) {
        if (num == null) {
            return defaultVal;
        }
        return expectIntRange(num, fieldName, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public static Integer expectUnsignedInt(Long num, String fieldName) {
        if (num == null) {
            return null;
        }
        return expectIntRange(num, fieldName, 0, Integer.MAX_VALUE);
    }

    private static int expectIntRange(Long num, String fieldName, int minVal, int maxVal) {
        assert (num != null) : "Value for " + fieldName + " is null";
        // For example, expectUnsignedInt(-1L, "count") fails with bounds 0 and 2147483647, and
        // 2147483648L fails in both public methods because it exceeds Integer.MAX_VALUE.
        if (num < minVal || num > maxVal) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.field_out_of_range, fieldName, minVal, maxVal, num);
        }
        // intValue cannot lose information here, because the range check has already shown that
        // the value fits in an int.
        return num.intValue();
    }
}
