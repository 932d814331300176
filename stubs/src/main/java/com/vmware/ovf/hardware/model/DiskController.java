// Stand-in for the OVF library's com.vmware.ovf.hardware.model.DiskController (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

import com.vmware.ovf.hardware.DiskControllerSubType;
import com.vmware.ovf.hardware.DiskControllerType;

public class DiskController extends HardwareBase {
   private static final long serialVersionUID = 1L;

   private DiskControllerType type;
   private DiskControllerSubType subType;
   private int busNumber = 0;
   private Integer pciSlotNumber;

   public DiskControllerType getType() {
      return type;
   }

   public void setType(DiskControllerType type) {
      this.type = type;
   }

   public DiskControllerSubType getSubType() {
      return subType;
   }

   public void setSubType(DiskControllerSubType subType) {
      this.subType = subType;
   }

   public int getBusNumber() {
      return busNumber;
   }

   public void setBusNumber(int busNumber) {
      this.busNumber = busNumber;
   }

   public Integer getPciSlotNumber() {
      return pciSlotNumber;
   }

   public void setPciSlotNumber(Integer pciSlotNumber) {
      this.pciSlotNumber = pciSlotNumber;
   }
}
