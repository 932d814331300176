/*
 * Supplies the storage profile membership check shared by the storage mapping mergers, which act
 * as Guava Functions from a default mapping input to an OvfParamsResult.
 */
package com.vmware.ovfs.handler.hardware;

import com.google.common.base.Function;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.vcenter.ovf.StorageProfileTarget;

import java.util.List;

/**
 * Base class for building different storage merge params.
 */
public abstract class OvfStorageParamMergerBase<F> implements Function<F, OvfParamsResult> {

   /**
    * An empty profile id counts as present, so it is never reported as unknown; otherwise the
    * first target whose id equals it returns true. The id must be non-null.
    */
   protected boolean hasStorageProfile(List<StorageProfileTarget> availableStorageProfiles, String storageProfile) {
      if (storageProfile.isEmpty()) {
         return true;
      }

      for (StorageProfileTarget target : availableStorageProfiles) {
         if (target.getId().equals(storageProfile)) {
            return true;
         }
      }

      return false;
   }

}
