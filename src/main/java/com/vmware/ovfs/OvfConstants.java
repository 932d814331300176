package com.vmware.ovfs;

/**
 * Constants about OVF processing.
 *
 */
public class OvfConstants {
   /**
    * Negative, so it cannot be confused with any real byte count, including zero.
    */
   public static final long FILE_INFO_SIZE_UNKNOWN = -1;

   public static final String DEFAULT_OS_ID = "otherGuest";

   /** File extension for VMDK disk drives */
   public static final String VMDK = ".vmdk";
   /** File extension for ISO media drives */
   public static final String ISO = ".iso";

   public static final String DATA_STORE_PREFIX = "ds";
   /**
    * The escapes make this hold one double quote and one backslash among the characters.
    */
   public static final String SPECIAL_CHARACTERS_STRING = ":;,?|!@#$^&(){}[]<>~`+*=\"'/\\";

   public static final String VIRTUAL_SYSTEM_COLLECTION = "virtualSystemCollection";
}
