package com.vmware.ovfs.handler.hardware;

/**
 * Interface to lookup storage profile names.
 */
public interface StorageProfileLookup {

   /**
    * Resolves a storage profile id to its name.
    */
   public String getStorageProfileName(final String storageProfileId);

}
