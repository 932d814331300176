// Stand-in for the OVF library's com.vmware.ovf.hardware.model.DiskDynamicInfo (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

import java.io.Serializable;

public class DiskDynamicInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   private String capacityPropertyKey;
   private long allocationUnit = 1;

   public String getCapacityPropertyKey() {
      return capacityPropertyKey;
   }

   public void setCapacityPropertyKey(String capacityPropertyKey) {
      this.capacityPropertyKey = capacityPropertyKey;
   }

   public long getAllocationUnit() {
      return allocationUnit;
   }

   public void setAllocationUnit(long allocationUnit) {
      this.allocationUnit = allocationUnit;
   }
}
