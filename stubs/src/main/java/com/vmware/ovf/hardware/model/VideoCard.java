// Stand-in for the OVF library's com.vmware.ovf.hardware.model.VideoCard (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

import com.vmware.ovf.hardware.VideoCardRenderType;

public class VideoCard extends HardwareBase {
   private static final long serialVersionUID = 1L;

   private Boolean enable3d;
   private Integer graphicsMemorySizeInKB;
   private Integer videoRamSizeInKB;
   private Integer numDisplays;
   private Boolean useAutoDetect;
   private VideoCardRenderType renderType;

   public Boolean getEnable3d() {
      return enable3d;
   }

   public void setEnable3d(Boolean enable3d) {
      this.enable3d = enable3d;
   }

   public Integer getGraphicsMemorySizeInKB() {
      return graphicsMemorySizeInKB;
   }

   public void setGraphicsMemorySizeInKB(Integer graphicsMemorySizeInKB) {
      this.graphicsMemorySizeInKB = graphicsMemorySizeInKB;
   }

   public Integer getVideoRamSizeInKB() {
      return videoRamSizeInKB;
   }

   public void setVideoRamSizeInKB(Integer videoRamSizeInKB) {
      this.videoRamSizeInKB = videoRamSizeInKB;
   }

   public Integer getNumDisplays() {
      return numDisplays;
   }

   public void setNumDisplays(Integer numDisplays) {
      this.numDisplays = numDisplays;
   }

   public Boolean getUseAutoDetect() {
      return useAutoDetect;
   }

   public void setUseAutoDetect(Boolean useAutoDetect) {
      this.useAutoDetect = useAutoDetect;
   }

   public VideoCardRenderType getRenderType() {
      return renderType;
   }

   public void setRenderType(VideoCardRenderType renderType) {
      this.renderType = renderType;
   }
}
