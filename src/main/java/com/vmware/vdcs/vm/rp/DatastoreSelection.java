/*
 * Holds a serializable choice of storage target for a VM or a disk: a datastore, a storage pod, or
 * nothing. The factories set at most one of the two references. byVapiId parses an id and routes
 * it to the matching factory. The is/has queries and toString report which reference is present.
 */
package com.vmware.vdcs.vm.rp;

import com.vmware.ovfs.util.StoragePodUtil;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class DatastoreSelection implements Serializable {
   private static final long serialVersionUID = 1L;

   private final ManagedObjectReference datastoreMoRef;

   private final ManagedObjectReference storagePodMoRef;

   /**
    * Private so that only the static factories build instances, and none of them passes two
    * non-null references.
    */
   private DatastoreSelection(ManagedObjectReference datastoreMoRef, ManagedObjectReference storagePodMoRef) {
      this.datastoreMoRef = datastoreMoRef;
      this.storagePodMoRef = storagePodMoRef;
   }

   public ManagedObjectReference getDatastoreMoRef() {
      return this.datastoreMoRef;
   }

   public ManagedObjectReference getStoragePodMoRef() {
      return this.storagePodMoRef;
   }

   public boolean isStoragePod() {
      if (this.storagePodMoRef != null) {
         return true;
      }
      return false;
   }

   public boolean isDatastore() {
      if (this.datastoreMoRef != null) {
         return true;
      }
      return false;
   }

   public boolean hasSelection() {
      if (!isDatastore() && !isStoragePod()) {
         return false;
      }
      return true;
   }

   @Override
   public String toString() {
      // The pod reference is checked first. With no selection the result is the empty string,
      // never null.
      if (isStoragePod()) {
         return this.storagePodMoRef.toString();
      }
      if (isDatastore()) {
         return this.datastoreMoRef.toString();
      }
      return "";
   }

   public static DatastoreSelection byDatastore(ManagedObjectReference datastoreMoRef) {
      Objects.requireNonNull(datastoreMoRef, "datastoreMoRef should not be null");
      return new DatastoreSelection(datastoreMoRef, null);
   }

   public static DatastoreSelection byStoragePod(ManagedObjectReference storagePodMoRef) {
      Objects.requireNonNull(storagePodMoRef, "storagePodMoRef should not be null");
      return new DatastoreSelection(null, storagePodMoRef);
   }

   public static DatastoreSelection noSelection() {
      return new DatastoreSelection(null, null);
   }

   public static DatastoreSelection byVapiId(String datastoreId) {
      // A null or empty id gives noSelection instead of failing, so optional ids can be passed
      // straight through.
      if (StringUtils.isEmpty(datastoreId)) {
         return noSelection();
      }
      ManagedObjectReference moRef = IdUtils.getMoRef(datastoreId);
      // StoragePodUtil classifies the parsed reference. Anything it does not report as a pod is
      // treated as a datastore.
      if (StoragePodUtil.isStoragePod(moRef)) {
         return byStoragePod(moRef);
      }
      return byDatastore(moRef);
   }
}
