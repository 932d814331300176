// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.VideoCardBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.VideoCardRenderType;
import com.vmware.ovf.hardware.model.Hardware;
import com.vmware.ovf.hardware.model.VideoCard;

public class VideoCardBuilder {
   private final VideoCard card = new VideoCard();
   private final Hardware hardware;

   VideoCardBuilder(Hardware hardware) {
      this.hardware = hardware;
   }

   public void setEnable3d(boolean enable3d) {
      card.setEnable3d(enable3d);
   }

   public void setGraphicsMemorySizeInKB(int size) {
      card.setGraphicsMemorySizeInKB(size);
   }

   public void setVideoRamSizeInKB(int size) {
      card.setVideoRamSizeInKB(size);
   }

   public void setNumDisplays(int numDisplays) {
      card.setNumDisplays(numDisplays);
   }

   public void setUseAutoDetect(boolean useAutoDetect) {
      card.setUseAutoDetect(useAutoDetect);
   }

   public void setRenderType(VideoCardRenderType renderType) {
      card.setRenderType(renderType);
   }

   public HardwareReference<VideoCard> finishAndAdd() {
      hardware.getVideoCards().add(card);
      return new HardwareReference<>(card);
   }
}
