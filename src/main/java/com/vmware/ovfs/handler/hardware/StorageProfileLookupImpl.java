/*
 * Resolves a storage profile's name from its id by delegating to SpbmUtil, which Spring injects.
 */
package com.vmware.ovfs.handler.hardware;

import com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A lookup storage profile names implementation.
 */
@Component
public class StorageProfileLookupImpl implements StorageProfileLookup {

   /**
    * Set by Spring field injection; there is no setter or constructor for it.
    */
   @Autowired
   private SpbmUtil spbmUtil;

   @Override
   public String getStorageProfileName(final String storageProfileId) {
      // Returns the answer from SpbmUtil unchanged.
      return spbmUtil.getStorageProfileName(storageProfileId);
   }

}
