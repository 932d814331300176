// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.NvramBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.model.Hardware;

public class NvramBuilder implements ImageAwareBuilder {
   private final Hardware hardware;

   NvramBuilder(Hardware hardware) {
      this.hardware = hardware;
   }

   @Override
   public ImageBuilder beginImage() {
      return new ImageBuilder(hardware::setNvram);
   }
}
