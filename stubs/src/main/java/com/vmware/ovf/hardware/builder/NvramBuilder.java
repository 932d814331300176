// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.NvramBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.model.Hardware;
import com.vmware.ovf.hardware.model.Image;

public class NvramBuilder implements ImageAwareBuilder {
   private final Hardware hardware;
   private Image nvram;

   NvramBuilder(Hardware hardware) {
      this.hardware = hardware;
   }

   @Override
   public ImageBuilder beginImage() {
      return new ImageBuilder(image -> nvram = image);
   }

   public void finishAndAdd() {
      hardware.setNvram(nvram);
   }
}
