package com.vmware.ovfs.internal.diagnostics;

import java.util.Map;

/**
 * Interface for diagnostics checks
 */
public interface DiagnosticsCheckHandler {
    /**
     * Get the key for the handler (typically used for JSON access, and for logging)
     * @return key
     */
    String getKey();


    /**
     * Get a human readable description for the check
     * @return description
     */
    String getDescription();


    /**
     * Run the check
     *
     * @param arguments optional arguments for checks
     */
    void run(Map<String, String> arguments) throws Exception;
}
