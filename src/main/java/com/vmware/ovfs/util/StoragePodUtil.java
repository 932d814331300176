package com.vmware.ovfs.util;

import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

/** Tells datastore clusters (storage pods) apart from plain datastores. */
public class StoragePodUtil {
   /**
    * The WSDL type name of StoragePod, compared against moref types.
    */
   private static final String STORAGE_POD_TYPE = VdcsUtil.getWsdlName(StoragePod.class);

   public static boolean isStoragePod(ManagedObjectReference moRef) {
      return STORAGE_POD_TYPE.equals(moRef.getType());
   }

   /**
    * @param storageId vAPI id or moref string of a datastore or storage pod
    */
   public static boolean isStoragePod(String storageId) {
      // The id is parsed to a moref and only its type is compared.
      return isStoragePod(IdUtils.getMoRef(storageId));
   }
}
