// Stand-in for the OVF library's com.vmware.ovf.hardware.model.Disk (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

import java.util.ArrayList;
import java.util.List;

public class Disk extends HardwareBase {
   private static final long serialVersionUID = 1L;

   private DiskController diskController;
   private int unitNumber = 0;
   private DiskDynamicInfo dynamicInfo;
   private long capacity = -1;
   private String storageGroupName;
   private List<Image> images = new ArrayList<>();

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

   public DiskDynamicInfo getDynamicInfo() {
      return dynamicInfo;
   }

   public void setDynamicInfo(DiskDynamicInfo dynamicInfo) {
      this.dynamicInfo = dynamicInfo;
   }

   public long getCapacity() {
      return capacity;
   }

   public void setCapacity(long capacity) {
      this.capacity = capacity;
   }

   public String getStorageGroupName() {
      return storageGroupName;
   }

   public void setStorageGroupName(String storageGroupName) {
      this.storageGroupName = storageGroupName;
   }

   public List<Image> getImages() {
      return images;
   }

   public void setImages(List<Image> images) {
      this.images = images;
   }
}
