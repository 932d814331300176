// Stand-in for the OVF library's com.vmware.ovf.hardware.model.Drive (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

import com.vmware.ovf.hardware.DriveSubType;
import com.vmware.ovf.hardware.DriveType;

public class Drive extends HardwareBase {
   private static final long serialVersionUID = 1L;

   private DiskController diskController;
   private int unitNumber = 0;
   private DriveType type;
   private DriveSubType subType;
   private Image image;
   private Boolean startConnected;

   public DiskController getDiskController() {
      return diskController;
   }

   public void setDiskController(DiskController diskController) {
      this.diskController = diskController;
   }

   public int getUnitNumber() {
      return unitNumber;
   }

   public void setUnitNumber(int unitNumber) {
      this.unitNumber = unitNumber;
   }

   public DriveType getType() {
      return type;
   }

   public void setType(DriveType type) {
      this.type = type;
   }

   public DriveSubType getSubType() {
      return subType;
   }

   public void setSubType(DriveSubType subType) {
      this.subType = subType;
   }

   public Image getImage() {
      return image;
   }

   public void setImage(Image image) {
      this.image = image;
   }

   public Boolean getStartConnected() {
      return startConnected;
   }

   public void setStartConnected(Boolean startConnected) {
      this.startConnected = startConnected;
   }
}
