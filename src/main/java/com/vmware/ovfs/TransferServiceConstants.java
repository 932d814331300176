package com.vmware.ovfs;

/**
 * OVF related constants that are used with Transfer service and vmodl.
 */
public class TransferServiceConstants {

   /** Name of standalone OVF descriptor transfer item */
   public static final String ITEM_NAME_OVF_DESCRIPTOR = "descriptor.ovf";

   /**
    * OVF item checksum algorithm.
    */
   public static final String ITEM_CHECKSUM_ALGORITHM_SHA256 = "SHA256";

   /** OVA descriptor transfer item name */
   public static final String OVA_DESCRIPTOR_TRANSFER_ITEM_NAME = "descriptor.ova";

   /** OVA message bundle transfer item name */
   public static final String OVA_MSG_BUNDLE_TRANSFER_ITEM_NAME = "message-bundle.ova";

   /** OVA disk content transfer item name */
   public static final String OVA_DISK_CONTENT_TRANSFER_ITEM_NAME = "disk-content.ova";

   /** OVF Manifest transfer item name */
   public static final String OVF_MANIFEST_TRANSFER_ITEM_NAME = "descriptor.mf";

   /** OVF Certificate transfer item name */
   public static final String OVF_CERTIFICATE_TRANSFER_ITEM_NAME = "descriptor.cert";

   /** OVF Archive file extension */
   public static final String OVA_FILE_EXTENSION = ".ova";

   /** Disk File extension */
   public static final String DISK_FILE_EXTENSION = ".vmdk";

   /** OVFfile extension */
   public static final String OVF_FILE_EXTENSION = ".ovf";

   /** OVF Message Bundle file extension */
   public static final String MSG_FILE_EXTENSION = ".msg";

   /** OVF Manifest file extension */
   public static final String MF_FILE_EXTENSION = ".mf";

   /** OVF Certificate file extension */
   public static final String CERT_FILE_EXTENSION = ".cert";

   /** OVF NVRAM file extension */
   public static final String NVRAM_FILE_EXTENSION = ".nvram";
}
