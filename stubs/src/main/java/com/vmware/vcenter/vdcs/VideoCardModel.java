// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VideoCardModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

public class VideoCardModel extends StructBase {
   public Boolean getAutoDetect() { return (Boolean) _get("auto_detect"); }
   public void setAutoDetect(Boolean autoDetect) { _set("auto_detect", autoDetect); }
   public Boolean getEnable3dSupport() { return (Boolean) _get("enable3d_support"); }
   public void setEnable3dSupport(Boolean enable3dSupport) { _set("enable3d_support", enable3dSupport); }
   public Long getGraphicsMemory() { return (Long) _get("graphics_memory"); }
   public void setGraphicsMemory(Long graphicsMemory) { _set("graphics_memory", graphicsMemory); }
   /**
    * This stub can set the label but has no getLabel, while a generated vAPI binding structure has
    * a getter for each field.
    */
   public void setLabel(String label) { _set("label", label); }
   public Long getNumDisplays() { return (Long) _get("num_displays"); }
   public void setNumDisplays(Long numDisplays) { _set("num_displays", numDisplays); }
   public VideoCardModel.RenderingMode getRenderingMode() { return (VideoCardModel.RenderingMode) _get("rendering_mode"); }
   public void setRenderingMode(VideoCardModel.RenderingMode renderingMode) { _set("rendering_mode", renderingMode); }
   public Long getVideoRam() { return (Long) _get("video_ram"); }
   public void setVideoRam(Long videoRam) { _set("video_ram", videoRam); }
   public static final class RenderingMode extends ApiEnumeration<RenderingMode> {
      public enum Values { AUTOMATIC, HARDWARE, SOFTWARE, _UNKNOWN }
      public static final RenderingMode AUTOMATIC = new RenderingMode("AUTOMATIC");
      public static final RenderingMode HARDWARE = new RenderingMode("HARDWARE");
      public static final RenderingMode SOFTWARE = new RenderingMode("SOFTWARE");
      private RenderingMode(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static RenderingMode valueOf(String name) { return _lookup(RenderingMode.class, name); }
   }
}
