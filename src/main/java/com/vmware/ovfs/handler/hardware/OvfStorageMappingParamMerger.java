/*
 * Merges a user's storage mapping choices into the default storage params computed for the target:
 * first the top-level provisioning type and storage profile, then each disk group's profile and
 * type. Values the defaults do not offer get not-in errors in an OvfParamsResult. Each choice is
 * still written into the default params, and that modified object is returned as the result's
 * parameter.
 */
package com.vmware.ovfs.handler.hardware;

import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.params.OvfParam;
import com.vmware.ovfs.params.OvfParamError;
import com.vmware.ovfs.params.OvfParameters;
import com.vmware.vcenter.ovf.DiskProvisioningType;
import com.vmware.vcenter.ovf.StorageDiskGroup;
import com.vmware.vcenter.ovf.StorageMappingParams;
import com.vmware.vcenter.ovf.StorageProfileTarget;

import java.util.List;

public class OvfStorageMappingParamMerger extends OvfStorageParamMergerBase<StorageMappingParams> {

   /**
    * Identifiers attached to errors about the top-level provisioning type and profile; disk-group
    * errors get per-index identifiers built in apply.
    */
   private static final OvfParam STORAGE_TARGET_DISK_PROVISIONING_TYPE = OvfParameters
         .storageTargetDiskProvisioningType();
   private static final OvfParam STORAGE_TARGET_PROFILE = OvfParameters.storageTargetProfile();

   /**
    * May be null, in which case apply returns the defaults unchanged with no errors.
    */
   private final StorageMappingParams userParams;

   /**
    * Constructor
    * 
    * @param userParams The user supplied mapping params.
    */
   public OvfStorageMappingParamMerger(StorageMappingParams userParams) {
      this.userParams = userParams;
   }

   /**
    * Fill in all default values for as many as we can.
    */
   @Override
   public OvfParamsResult apply(StorageMappingParams defaultParams) {
      OvfParamsResult result = new OvfParamsResult();
      if (userParams != null) {
         List<DiskProvisioningType> availableProvisioningTypes = defaultParams.getAvailableDiskProvisioningTypes();
         DiskProvisioningType targetProvisioningType = userParams.getTargetProvisioningType();
         if (targetProvisioningType != null) {
            // Membership is checked with equals against the offered list, and the value is written
            // below whether or not it is found.
            if (!availableProvisioningTypes.contains(targetProvisioningType)) {
               OvfParamError paramError = OvfParamError.notIn(STORAGE_TARGET_DISK_PROVISIONING_TYPE,
                     targetProvisioningType, availableProvisioningTypes);
               result.addError(paramError);
            }
            defaultParams.setTargetProvisioningType(targetProvisioningType);
         }

         List<StorageProfileTarget> availableStorageProfiles = defaultParams.getAvailableStorageProfiles();
         String targetProfile = userParams.getTargetProfile();
         if (targetProfile != null) {
            // An empty profile id passes here because hasStorageProfile treats it as present.
            if (!hasStorageProfile(availableStorageProfiles, targetProfile)) {
               OvfParamError paramError = OvfParamError.notIn(STORAGE_TARGET_PROFILE, targetProfile,
                     availableStorageProfiles);
               result.addError(paramError);
            }

            defaultParams.setTargetProfile(targetProfile);
         }

         List<StorageDiskGroup> diskGroups = userParams.getDiskGroups();
         if (diskGroups != null) {

            List<StorageDiskGroup> defDiskGroups = defaultParams.getDiskGroups();

            // Index i names the user's i-th group in error paths, while defaults are matched by id
            // with equals; a user id matching no default group changes nothing, and every default
            // group with that id is updated.
            for (int i = 0; i < diskGroups.size(); i++) {
               StorageDiskGroup diskGroup = diskGroups.get(i);

               String diskGroupTargetProfile = diskGroup.getTargetProfile();
               if (diskGroupTargetProfile != null) {
                  if (!hasStorageProfile(availableStorageProfiles, diskGroupTargetProfile)) {
                     OvfParam ovfParam = OvfParameters.storageDiskGroupTargetProfile(i);
                     OvfParamError paramError = OvfParamError.notIn(ovfParam, diskGroupTargetProfile,
                           availableStorageProfiles);
                     result.addError(paramError);
                  }

                  for (StorageDiskGroup defDiskGroup : defDiskGroups) {
                     if (diskGroup.getId().equals(defDiskGroup.getId())) {
                        defDiskGroup.setTargetProfile(diskGroupTargetProfile);
                     }
                  }
               }

               // Unlike the datastore merger, a group with no type keeps the default's type, and
               // the top-level type is not copied down to it.
               DiskProvisioningType groupProvisioningType = diskGroup.getTargetProvisioningType();
               if (groupProvisioningType != null) {
                  if (!availableProvisioningTypes.contains(groupProvisioningType)) {
                     OvfParam ovfParam = OvfParameters.storageDiskGroupTargetProvisioningType(i);
                     OvfParamError paramError = OvfParamError.notIn(ovfParam, groupProvisioningType,
                           availableProvisioningTypes);
                     result.addError(paramError);
                  }

                  for (StorageDiskGroup defDiskGroup : defDiskGroups) {
                     if (diskGroup.getId().equals(defDiskGroup.getId())) {
                        defDiskGroup.setTargetProvisioningType(groupProvisioningType);
                     }
                  }
               }
            }
         }
      }

      // The result holds the same default object that was modified above, keyed by its own type.
      result.putParameter(defaultParams.getType(), defaultParams);
      return result;
   }

}
