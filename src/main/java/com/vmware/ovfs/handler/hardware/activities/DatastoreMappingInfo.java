/*
 * Holds datastore mapping parameters together with a list of datastore targets, both set once by
 * the constructor and returned as-is by the getters, so callers share the passed list.
 */
package com.vmware.ovfs.handler.hardware.activities;

import com.vmware.vcenter.ovf.DatastoreMappingParams;
import com.vmware.vcenter.ovf.DatastoreTarget;

import java.util.List;

public class DatastoreMappingInfo {

   private DatastoreMappingParams mappingParams;
   private List<DatastoreTarget> sdrsEnabledDatastores;

   public DatastoreMappingInfo(DatastoreMappingParams mappingParams,
         List<DatastoreTarget> sdrsEnabledDatastores) {
      this.mappingParams = mappingParams;
      this.sdrsEnabledDatastores = sdrsEnabledDatastores;
   }

   public DatastoreMappingParams getMappingParams() {
      return mappingParams;
   }

   public List<DatastoreTarget> getSdrsEnabledDatastores() {
      return sdrsEnabledDatastores;
   }
}
