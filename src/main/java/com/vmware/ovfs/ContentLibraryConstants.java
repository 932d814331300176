package com.vmware.ovfs;

/**
 * Constants about the Content Library related info used in OVF documents.
 *
 */
public class ContentLibraryConstants {

   /**
    * Format identifier for Content Library files.
    */
   public static final String FORMAT_FQDN = "com.vmware.files";

   /**
    * The type associated with the OVF item path in the content library.
    */
   public static final String OVF_ITEM_TYPE = "ovf";

}
