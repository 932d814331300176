// Stand-in for the OVF library's com.vmware.ovf.hardware.model.Nvdimm (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

import java.util.ArrayList;
import java.util.List;

public class Nvdimm extends HardwareBase {
   private static final long serialVersionUID = 1L;

   private NvdimmController nvdimmController;
   private int unitNumber = 0;
   private DiskDynamicInfo dynamicInfo;
   private long capacity = -1;
   private List<Image> images = new ArrayList<>();

   public NvdimmController getNvdimmController() {
      return nvdimmController;
   }

   public void setNvdimmController(NvdimmController nvdimmController) {
      this.nvdimmController = nvdimmController;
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

   public List<Image> getImages() {
      return images;
   }

   public void setImages(List<Image> images) {
      this.images = images;
   }
}
