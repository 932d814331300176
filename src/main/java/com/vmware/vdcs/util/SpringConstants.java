/*
 * Holds the Spring bean name invsvcClientPooledAutoCloseFactory as a shared constant, so every
 * lookup uses the same definition.
 */
package com.vmware.vdcs.util;

public class SpringConstants {
    public static final String INVSVC_CLIENT_FACTORY = "invsvcClientPooledAutoCloseFactory";
}
