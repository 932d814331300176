package com.vmware.ovfs.internal.diagnostics;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * DiagnosticsHandlerUtil, class for storing static methods for the diagnostics handlers.
 */
public class DiagnosticsHandlerUtil {
    //Valid argument list
    // keep adding to this list with each added method in future
    public static final String PARAM_DATA_CENTER_ID = "DataCenterId";
    public static final String PARAM_BUILD = "build";
    public static final String PARAM_HOST_ID = "hostId";
    public static final String PARAM_CR_ID = "crId";
    public static final String PARAM_RP_ID = "rpId";
    public static final String PARAM_VDC_ID = "vdcId";

    /**
     * Keys accepted by validateOptionalArguments. Matching uses String equality, so it is
     * case-sensitive: "DataCenterId" passes but "dataCenterId" does not.
     */
    public static final List<String> VALID_ARGUMENT_LSIT =
        Arrays.asList(
            PARAM_DATA_CENTER_ID,
            PARAM_BUILD,
            PARAM_HOST_ID,
            PARAM_CR_ID,
            PARAM_RP_ID,
            PARAM_VDC_ID);

    /**
     * Get Dc id from the arguments
     *
     * @param optArgs optional arguments for checks
     *
     * @return dc id or null if not found
     */
    public static String getDataCenterId(Map<String, String> optArgs) {
        // A null map is treated the same as a map without the key.
        if (optArgs != null) {
            return optArgs.get(PARAM_DATA_CENTER_ID);
        }

        return null;
    }


    /**
     * Validation method to verify that the optional argument list is valid
     *
     * @param optArgs optional arguments argument for the method
     *
     * @throws IllegalArgumentException if at least one argument in the map is not valid
     */
    public static void validateOptionalArguments(Map<String, String> optArgs) {
        // A null map means no optional arguments, and it passes validation.
        if (optArgs == null) {
            return;
        }

        // Only keys are checked; values, including null or empty ones, are never validated. The
        // first unknown key stops the loop.
        for (String key : optArgs.keySet()) {
            if (!VALID_ARGUMENT_LSIT.contains(key)) {
                throw new IllegalArgumentException(
                    "Argument: " + key + " is not valid, valid options are: " + VALID_ARGUMENT_LSIT.toString());
            }
        }
    }

}
