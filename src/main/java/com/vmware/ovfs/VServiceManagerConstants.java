/*
 * Fixed strings for the vservice manager: a managed object reference type and value, a provider
 * entity key and an extension type.
 */
package com.vmware.ovfs;

/**
 * Virtual service (vservice) related constants.
 */
public class VServiceManagerConstants {

   public static final String MOREF_TYPE = "VServiceManager";
   public static final String MOREF_VALUE = "vsmMgmtApi";
   public static final String EVS_PROVIDER_ENTITY_KEY = "com.vmware.vim.vsm";
   public static final String EVS_TYPE = "com.vmware.vservice.extension";
}
