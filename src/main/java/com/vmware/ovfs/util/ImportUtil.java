/*
 * Checks OVF import settings. It verifies that a resource-pool target's pool, host and folder ids
 * name valid objects, and it reports which features the datastore mapping uses: non-PMem storage
 * profiles, storage pod targets, and the shape a DRS-disabled cluster accepts. Each check returns
 * a value rather than throwing, and a null mapping yields false from every boolean check.
 */
package com.vmware.ovfs.util;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.DatastoreDiskGroup;
import com.vmware.vcenter.ovf.DatastoreMappingParams;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.util.PmemUtil;

import org.apache.commons.lang3.StringUtils;

public class ImportUtil {

   public static Error validateTargetInfo(TargetInfo targetInfo) {
      Error error = null;
      // Only resource-pool targets are checked; any other target returns null. The checks run
      // pool, then host, then folder, and a later failure overwrites an earlier one, so the
      // returned NotFound names the last invalid id. Null host and folder ids are skipped.
      if (targetInfo.isResourcePoolTarget()) {
         String resourcePoolID = IdUtils.toVapiId(targetInfo.getTargetId());
         String hostID = targetInfo.getHostSystemId();
         String folderID = targetInfo.getFolderId();
         if (!IdUtils.isValidMoRef(resourcePoolID, ResourcePool.class)) {
            error = new VapiErrorBuilder(NotFound.class)
                  .append(MessageKeys.object_not_found, resourcePoolID)
                  .build();
         }
         if (hostID != null && !IdUtils.isValidMoRef(hostID, HostSystem.class)) {
            error = new VapiErrorBuilder(NotFound.class)
                  .append(MessageKeys.object_not_found, hostID)
                  .build();
         }
         if (folderID != null && !IdUtils.isValidMoRef(folderID, Folder.class)) {
            error = new VapiErrorBuilder(NotFound.class)
                  .append(MessageKeys.object_not_found, folderID)
                  .build();
         }
      }
      return error;
   }

   public static boolean isValidForDrsDisabledCluster(DatastoreMappingParams dsParams) {
      // Valid in these scenarios:
      // * Single datastore - provide only targetDatastore
      // * Single datastore with PMem

      if (dsParams == null) {
         return false;
      }
      if (StringUtils.isBlank(dsParams.getTargetDatastore())) {
         return false;
      }
      // A disk group with a non-PMem profile must name its own datastore. For example, a group
      // with a blank or PMem profile and a blank datastore passes, while a non-PMem profile with a
      // blank datastore returns false.
      if (dsParams.getDiskGroups() != null) {
         for (DatastoreDiskGroup dg : dsParams.getDiskGroups()) {
            if (hasNonPmemStorageProfile(dg.getTargetProfile()) && StringUtils.isBlank(dg.getTargetDatastore())) {
               return false;
            }
         }
      }
      return true;
   }

   public static boolean hasStorageProfile(DatastoreMappingParams dsParams) {
      if (dsParams == null) {
         return false;
      }

      // True if the top-level profile or any disk group's profile is non-blank and not PMem.
      if (hasNonPmemStorageProfile(dsParams.getTargetProfile())) {
         return true;
      }

      if (dsParams.getDiskGroups() == null) {
         return false;
      }

      for (DatastoreDiskGroup dg : dsParams.getDiskGroups()) {
         if (hasNonPmemStorageProfile(dg.getTargetProfile())) {
            return true;
         }
      }
      return false;
   }

   /**
    * Blank or null ids count as no profile, so PmemUtil is consulted only for non-blank ids.
    */
   private static boolean hasNonPmemStorageProfile(String profileId) {
      // Returns true only if non-pmem profile is used in datastore mapping
      if(StringUtils.isNotBlank(profileId) && !PmemUtil.isPmemProfile(profileId)) {
         return true;
      }
      return false;
   }

   public static boolean hasStoragePodTarget(DatastoreMappingParams dsParams) {
      if (dsParams == null) {
         return false;
      }

      String vmTargetDatastore = dsParams.getTargetDatastore();
      // True as soon as the VM-level datastore or any disk group's datastore is a storage pod.
      if (isStoragePod(vmTargetDatastore)) {
         return true;
      }

      if(dsParams.getDiskGroups() != null) {
         for (DatastoreDiskGroup dg : dsParams.getDiskGroups()) {
            String diskTargetDatastore = dg.getTargetDatastore();
            if (isStoragePod(diskTargetDatastore)) {
               return true;
            }
         }
      }
      return false;
   }

   private static boolean isStoragePod(String storageId) {
      // Blank or null ids return false without consulting StoragePodUtil.
      return (!StringUtils.isBlank(storageId) && StoragePodUtil.isStoragePod(storageId));
   }

}
