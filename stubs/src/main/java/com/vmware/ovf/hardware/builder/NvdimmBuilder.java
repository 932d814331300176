// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.NvdimmBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.model.Hardware;
import com.vmware.ovf.hardware.model.Nvdimm;
import com.vmware.ovf.hardware.model.NvdimmController;

public class NvdimmBuilder implements ImageAwareBuilder {
   private final Nvdimm nvdimm = new Nvdimm();
   private final Hardware hardware;

   NvdimmBuilder(Hardware hardware) {
      this.hardware = hardware;
   }

   @Override
   public ImageBuilder beginImage() {
      return new ImageBuilder(nvdimm.getImages()::add);
   }

   public void setControllerReference(HardwareReference<NvdimmController> reference) {
      nvdimm.setNvdimmController(reference.getEntity());
   }

   public void setUnitNumber(int unitNumber) {
      nvdimm.setUnitNumber(unitNumber);
   }

   public void setCapacity(long capacity) {
      nvdimm.setCapacity(capacity);
   }

   public HardwareReference<Nvdimm> finishAndAdd() {
      hardware.getNvdimms().add(nvdimm);
      return new HardwareReference<>(nvdimm);
   }
}
