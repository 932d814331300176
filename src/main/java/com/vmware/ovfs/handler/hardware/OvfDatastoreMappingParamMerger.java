/*
 * Validates a user's datastore mapping choices against the defaults computed for the target and
 * writes each choice into the default params, collecting errors, warnings and permission messages
 * in an OvfParamsResult. apply first picks out the accessible datastores. It then checks the
 * top-level provisioning type, storage profile and datastore, and then each user disk group by its
 * index, copying its values onto default disk groups with the same id. The default params object
 * is modified in place and returned in the result under its own type.
 */
package com.vmware.ovfs.handler.hardware;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfAssumptions;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.handler.hardware.activities.DatastoreMappingInfo;
import com.vmware.ovfs.impl.OvfPreInstantiateError;
import com.vmware.ovfs.impl.OvfQueryError;
import com.vmware.ovfs.params.OvfParam;
import com.vmware.ovfs.params.OvfParamError;
import com.vmware.ovfs.params.OvfParameters;
import com.vmware.ovfs.util.StoragePodUtil;
import com.vmware.vcenter.ovf.DatastoreDiskGroup;
import com.vmware.vcenter.ovf.DatastoreMappingParams;
import com.vmware.vcenter.ovf.DatastoreTarget;
import com.vmware.vcenter.ovf.DiskProvisioningType;
import com.vmware.vcenter.ovf.StorageProfileTarget;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Builder for making sure that user parameters are valid given the set of possible disk parameters.
 */
public class OvfDatastoreMappingParamMerger extends OvfStorageParamMergerBase<DatastoreMappingInfo> {

   private static final Logger logger = LoggerHelper.getLogger(OvfDatastoreMappingParamMerger.class);

   /**
    * Parameter identifiers attached to errors about the top-level provisioning type, profile and
    * datastore; disk-group errors instead get per-index identifiers built inside apply.
    */
   private static final OvfParam DATASTORE_TARGET_DISK_PROVISIONING_TYPE = OvfParameters
         .datastoreTargetDiskProvisioningType();
   private static final OvfParam DATASTORE_TARGET_PROFILE = OvfParameters.datastoreTargetProfile();
   private static final OvfParam DATASTORE_TARGET_DATASTORE = OvfParameters.datastoreTargetDatastore();

   /**
    * User choices to merge; when null, apply changes no default and only runs the datastore
    * availability checks.
    */
   private final DatastoreMappingParams userParams;

   public OvfDatastoreMappingParamMerger(DatastoreMappingInfo userMappingInfo) {
      // Only the mapping params are kept from the user info; the SDRS-enabled list is read from
      // the default info in apply instead.
      this.userParams = userMappingInfo.getMappingParams();
   }

   /**
    * Fill in all default values for as many as we can -- must leave storage profile and datastore if they are not there.
    */
   @Override
   public OvfParamsResult apply(DatastoreMappingInfo defaultMappingInfo) {
      OvfParamsResult result = new OvfParamsResult();

      // This object is updated in place and becomes the returned parameter, so every value set
      // below is visible to anyone holding it.
      DatastoreMappingParams defaultParams = defaultMappingInfo.getMappingParams();

      List<DatastoreTarget> availableDatastores = defaultParams.getAvailableDatastores();
      // Datastores inside SDRS-enabled clusters; a user choice found only here yields a warning
      // rather than an error.
      List<DatastoreTarget> sdrsEnabledDatastores = defaultMappingInfo.getSdrsEnabledDatastores();

      // Collect the accessible datastores
      List<DatastoreTarget> canAllocateDatastores = new ArrayList<>(availableDatastores.size());
      // Only targets whose accessible flag is exactly TRUE count as allocatable, so a null flag
      // counts as inaccessible; this separates datastores that exist from those that can be placed
      // on.
      for (DatastoreTarget dsTarget : availableDatastores) {
         if (Boolean.TRUE.equals(dsTarget.getAccessible())){
            canAllocateDatastores.add(dsTarget);
         }
      }

      // Check for overriding of defaults
      if (userParams != null) {
         List<DiskProvisioningType> availableProvisioningTypes = defaultParams.getAvailableDiskProvisioningTypes();
         DiskProvisioningType targetProvisioningType = userParams.getTargetProvisioningType();
         if (targetProvisioningType != null) {
            if (!availableProvisioningTypes.contains(targetProvisioningType)) {
               OvfParamError paramError = OvfParamError.notIn(DATASTORE_TARGET_DISK_PROVISIONING_TYPE,
                     targetProvisioningType, availableProvisioningTypes);
               result.addError(paramError);
            }
            // The user's value is written even when it is not offered, so the result both reports
            // the error and carries the requested type.
            defaultParams.setTargetProvisioningType(targetProvisioningType);
         }

         List<StorageProfileTarget> availableStorageProfiles = defaultParams.getAvailableStorageProfiles();
         String targetProfile = userParams.getTargetProfile();
         if (targetProfile != null) {
            // hasStorageProfile treats an empty profile id as present, so an empty string never
            // produces this error.
            if (!hasStorageProfile(availableStorageProfiles, targetProfile)) {
               OvfParamError paramError = OvfParamError.notIn(DATASTORE_TARGET_PROFILE, targetProfile,
                     availableStorageProfiles);
               result.addError(paramError);
            }
            defaultParams.setTargetProfile(targetProfile);
         }

         String targetDatastore = userParams.getTargetDatastore();

         // For example, with available datastores A (accessible) and B (inaccessible) and SDRS
         // list C: A passes silently, B adds an unauthorized message, C adds a warning, and any
         // other id such as D adds a not-in error.
         if (targetDatastore != null) {
            if (!hasDatastore(availableDatastores, targetDatastore)) {
               logger.debug("datastore {0} is not in the available standalone datastore or datastore cluster list {1}",
                     targetDatastore, availableDatastores);
               if (hasDatastore(sdrsEnabledDatastores, targetDatastore)) {
                  logger.debug("datastore {0} is in the SDRS enabled datastore clusters: {1}, SDRS may move the virtual machine after initial placement.",
                        targetDatastore, sdrsEnabledDatastores);
                  OvfParamError paramError = OvfParamError.error(MessageKeys.target_datastore_in_sdrs_storage_pod,
                        DATASTORE_TARGET_DATASTORE, targetDatastore);
                  result.addWarning(paramError);
               } else {
                  OvfParamError paramError = OvfParamError.notIn(DATASTORE_TARGET_DATASTORE, targetDatastore,
                        availableDatastores);
                  result.addError(paramError);
               }
            } else if (!hasDatastore(canAllocateDatastores, targetDatastore)) {
               // An available but inaccessible datastore is reported as a permission problem.
               OvfParamError paramError = OvfParamError.notAccessible(DATASTORE_TARGET_DATASTORE, targetDatastore);
               result.addUnauthorizedMessage(paramError.getLocalizableMessage());
            }

            // Written whatever the outcome of the checks above.
            defaultParams.setTargetDatastore(targetDatastore);
         }

         if (targetDatastore == null && targetProfile != null) {
            // If we have a profile and no datastore, the datastore must be cleared in case we had one.
            defaultParams.setTargetDatastore(null);
         }

         List<DatastoreDiskGroup> diskGroups = userParams.getDiskGroups();
         if (diskGroups != null) {

            List<DatastoreDiskGroup> defDiskGroups = defaultParams.getDiskGroups();

            // Index i names the user's i-th group in error paths, while matching to default groups
            // is by id with equals, so each user group needs a non-null id; a user id that matches
            // no default group changes nothing, and every default group with that id is updated.
            for (int i = 0; i < diskGroups.size(); i++) {
               DatastoreDiskGroup diskGroup = diskGroups.get(i);

               String diskGroupTargetProfile = diskGroup.getTargetProfile();
               if (diskGroupTargetProfile != null) {
                  if (!hasStorageProfile(availableStorageProfiles, diskGroupTargetProfile)) {
                     OvfParam ovfParam = OvfParameters.datastoreDiskGroupTargetProfile(i);
                     OvfParamError paramError = OvfParamError.notIn(ovfParam, diskGroupTargetProfile,
                           availableStorageProfiles);
                     result.addError(paramError);
                  }

                  for (DatastoreDiskGroup defDiskGroup : defDiskGroups) {
                     if (diskGroup.getId().equals(defDiskGroup.getId())) {
                        defDiskGroup.setTargetProfile(diskGroupTargetProfile);
                     }
                  }
               }

               String diskGroupTargetDatastore = diskGroup.getTargetDatastore();
               if (diskGroupTargetDatastore != null) {
                  // Built once up front because all three outcomes below refer to it.
                  OvfParam ovfParam = OvfParameters.datastoreDiskGroupTargetDatastore(i);

                  if (!hasDatastore(availableDatastores, diskGroupTargetDatastore)) {
                     logger
                           .debug(
                                 "disk group datastore {0} is not in the available standalone datastore or datastore cluster list {1}",
                                 diskGroupTargetDatastore, availableDatastores);
                     if (hasDatastore(sdrsEnabledDatastores, diskGroupTargetDatastore)) {
                        logger.debug("disk group datastore {0} is in the SDRS enabled datastore clusters: {1}, "
                              + "SDRS may move the virtual machine after initial placement.",
                              diskGroupTargetDatastore, sdrsEnabledDatastores);
                        OvfParamError paramError = OvfParamError
                              .error(MessageKeys.target_datastore_in_sdrs_storage_pod,
                                    ovfParam,
                                    diskGroupTargetDatastore);
                        result.addWarning(paramError);
                     } else {
                        OvfParamError paramError = OvfParamError
                              .notIn(ovfParam, diskGroupTargetDatastore, availableDatastores);
                        result.addError(paramError);
                     }

                  } else if (!hasDatastore(canAllocateDatastores, diskGroupTargetDatastore)) {
                     OvfParamError paramError = OvfParamError.notAccessible(ovfParam, diskGroupTargetDatastore);
                     // Unlike the top-level datastore, an inaccessible disk-group datastore is
                     // recorded as an ordinary error rather than as an unauthorized message.
                     result.addError(paramError);
                  }

                  for (DatastoreDiskGroup defDiskGroup : defDiskGroups) {
                     if (diskGroup.getId().equals(defDiskGroup.getId())) {
                        defDiskGroup.setTargetDatastore(diskGroupTargetDatastore);
                     }
                  }
               }

               DiskProvisioningType groupProvisioningType = diskGroup.getTargetProvisioningType();
               if (groupProvisioningType != null) {
                  if (!availableProvisioningTypes.contains(groupProvisioningType)) {
                     OvfParam ovfParam = OvfParameters.datastoreDiskGroupTargetProvisioningType(i);
                     OvfParamError paramError = OvfParamError.notIn(ovfParam, groupProvisioningType,
                           availableProvisioningTypes);
                     result.addError(paramError);
                  }

                  for (DatastoreDiskGroup defDiskGroup : defDiskGroups) {
                     if (diskGroup.getId().equals(defDiskGroup.getId())) {
                        defDiskGroup.setTargetProvisioningType(groupProvisioningType);
                     }
                  }

               } else if (targetProvisioningType != null && availableProvisioningTypes.contains(targetProvisioningType)) {
                  // group missing the provisioning type but default is a valid one, set for the DiskGroup
                  for (DatastoreDiskGroup defDiskGroup : defDiskGroups) {
                     // Reached only when the group names no type of its own; a top-level type that
                     // is not offered is not copied down, since its error was already recorded
                     // above.
                     if (diskGroup.getId().equals(defDiskGroup.getId())) {
                        defDiskGroup.setTargetProvisioningType(targetProvisioningType);
                     }
                  }
               }
            }
         }

         // The check reads the raw user params, not the merged defaults, and only adds warnings.
         if (OvfAssumptions.isStoragePodAndProfileSelectionUnsupported()) {
            // Warn about storage profile selections made together with a storage pod.
            checkStoragePodAndProfileSelections(result);
         }
      }

      // Runs whether or not the user supplied params; an empty offer list gives no_datastore, and
      // no_allocate_datastore applies only when some datastores exist but none is accessible, so
      // the two never appear together.
      if (availableDatastores.isEmpty()) {
         OvfQueryError error = new OvfPreInstantiateError(MessageKeys.no_datastore);
         result.addError(error);
      } else if (canAllocateDatastores.isEmpty()) {
         OvfQueryError error = new OvfPreInstantiateError(MessageKeys.no_allocate_datastore);
         result.addError(error);
      }

      // Stored under the params' own type, so the caller gets back the same object that was
      // modified above.
      result.putParameter(defaultParams.getType(), defaultParams);
      return result;

   }

   /**
    * Linear match on the target id; a null list or a null id yields false, so an absent SDRS list
    * simply never matches.
    */
   private boolean hasDatastore(List<DatastoreTarget> availableDatastores, String datastore) {
      if (availableDatastores == null || datastore == null) {
         return false;
      }

      for (DatastoreTarget target : availableDatastores) {
         if (target.getId().equals(datastore)) {
            return true;
         }
      }

      return false;
   }

   /**
    * True only when both ids are non-blank and StoragePodUtil classifies the datastore id as a
    * storage pod; for example, a blank profile returns false whatever the datastore is.
    */
   private boolean isStoragePodAndProfileSelection(String datastoreId, String profileId) {
      if (StringUtils.isBlank(profileId)) {
         return false;
      }
      if (StringUtils.isBlank(datastoreId)) {
         return false;
      }

      return StoragePodUtil.isStoragePod(datastoreId);
   }

   /**
    * Flags a storage profile chosen together with a storage pod, first at the top level and then
    * for each disk group, as warnings keyed to the profile parameter.
    */
   private void checkStoragePodAndProfileSelections(OvfParamsResult result) {
      String targetDatastore = userParams.getTargetDatastore();
      String targetProfile = userParams.getTargetProfile();
      if (isStoragePodAndProfileSelection(targetDatastore, targetProfile)) {
         OvfParamError paramError = OvfParamError.error(MessageKeys.storage_pod_and_profile,
               DATASTORE_TARGET_PROFILE,
               targetProfile);
         result.addWarning(paramError);
      }

      List<DatastoreDiskGroup> diskGroups = userParams.getDiskGroups();
      if (diskGroups == null) {
         return;
      }

      for (int i = 0; i < diskGroups.size(); i++) {
         DatastoreDiskGroup diskGroup = diskGroups.get(i);

         String diskTargetDatastore = diskGroup.getTargetDatastore();
         // A group without its own datastore is skipped; it is not checked against the top-level
         // datastore.
         if (diskTargetDatastore == null) {
            continue;
         }

         String diskTargetProfile = diskGroup.getTargetProfile();
         if (isStoragePodAndProfileSelection(diskTargetDatastore, diskTargetProfile)) {
            OvfParam ovfParam = OvfParameters.datastoreDiskGroupTargetProfile(i);
            OvfParamError paramError = OvfParamError.error(MessageKeys.storage_pod_and_profile, ovfParam,
                  diskTargetProfile);
            result.addWarning(paramError);
         }
      }
   }
}
