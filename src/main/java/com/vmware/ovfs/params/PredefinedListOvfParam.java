/*
 * Lists the indexed, list-shaped import parameters, each one a template that yields a ListOvfParam
 * once it is given indices. Each constant stores a prefix taken from its parameter structure
 * class, the number of indices it expects, and the field path under the list. createOvfParam
 * checks the index count before it builds the parameter, and getAll exposes every constant.
 */
package com.vmware.ovfs.params;

import com.vmware.ovfs.OvfCommons;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcenter.ovf.DatastoreMappingParams;
import com.vmware.vcenter.ovf.IpAllocationParams;
import com.vmware.vcenter.ovf.NetworkMappingParams;
import com.vmware.vcenter.ovf.ScaleOutParams;
import com.vmware.vcenter.ovf.StorageMappingParams;

import java.util.Arrays;
import java.util.Collection;

/**
 * A set of {@link ListOvfParam} which are supported
 */
enum PredefinedListOvfParam {

   /**
    * Takes one index (the source network's position) and the list name followed by the field name.
    * For example, createOvfParam(0) gives the target of the first source network.
    */
   NETWORKING_MAPPING_SOURCE_TARGET(NetworkMappingParams.class, 1, "source_networks", "target"),

   SCALE_OUT_GROUP_INSTANCE_COUNT(ScaleOutParams.class, 1, "groups", "instance_count"),

   STORAGE_DISK_GROUP_TARGET_PROFILE(StorageMappingParams.class, 1, "disk_groups", "target_profile"),
   STORAGE_DISK_GROUP_TARGET_PROVISIONING_TYPE(StorageMappingParams.class, 1, "disk_groups",
         "target_provisioning_type"),

   DATASTORE_DISK_GROUP_TARGET_PROFILE(DatastoreMappingParams.class, 1, "disk_groups",
         "target_profile"),
   DATASTORE_DISK_GROUP_TARGET_DATASTORE(DatastoreMappingParams.class, 1, "disk_groups",
         "target_datastore"),
   DATASTORE_DISK_GROUP_TARGET_PROVISIONING_TYPE(DatastoreMappingParams.class, 1, "disk_groups",
         "target_provisioning_type"),

   /**
    * Unlike the other constants, it passes only one field name, so the fields array has a single
    * element.
    */
   IP_ALLOCATION_SUPPORTED_IP_PROTOCOL(IpAllocationParams.class, 1, "supported_ip_protocol");

   /**
    * Computed once per constant from the structure class by OvfCommons.getType.
    */
   private final String prefix;
   private final int indexCount;
   private final String[] fields;

   private PredefinedListOvfParam(Class<? extends Structure> paramClass, int indexCount,
         String... fields) {
      this.prefix = OvfCommons.getType(paramClass);
      this.indexCount = indexCount;
      this.fields = fields;
   }

   public int getIndexCount() {
      return indexCount;
   }

   /**
    * A wrong number of indices fails before anything is built. Every constant expects 1, so
    * createOvfParam(2) succeeds, while createOvfParam() or createOvfParam(0, 1) throws with
    * "expected 1, got 0" or "expected 1, got 2".
    */
   public ListOvfParam createOvfParam(int... indices) {
      final int actualIndexCount = indices.length;
      if (actualIndexCount != indexCount) {
         throw new IllegalArgumentException("Illegal number of indices - expected " + indexCount
               + ", got " + actualIndexCount);
      }

      return new ListOvfParam(prefix, fields, indices);
   }

   /**
    * Arrays.asList over values() gives a fixed-size list, so adding or removing elements throws
    * UnsupportedOperationException.
    */
   public static Collection<PredefinedListOvfParam> getAll() {
      return Arrays.asList(PredefinedListOvfParam.values());
   }

}
