// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualVideoCard (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

/**
 * Unlike the binding, these accessors are defaults over _get/_set, which throw unless overridden.
 */
public interface VirtualVideoCard extends VirtualDevice {
   default Long getVideoRamSizeInKB() { return _get("videoRamSizeInKB"); }
   default void setVideoRamSizeInKB(Long v) { _set("videoRamSizeInKB", v); }
   default Integer getNumDisplays() { return _get("numDisplays"); }
   default void setNumDisplays(Integer v) { _set("numDisplays", v); }
   default Boolean getUseAutoDetect() { return _get("useAutoDetect"); }
   default void setUseAutoDetect(Boolean v) { _set("useAutoDetect", v); }
   default Boolean getEnable3DSupport() { return _get("enable3DSupport"); }
   default void setEnable3DSupport(Boolean v) { _set("enable3DSupport", v); }
   default String getUse3dRenderer() { return _get("use3dRenderer"); }
   default void setUse3dRenderer(String v) { _set("use3dRenderer", v); }
   default Long getGraphicsMemorySizeInKB() { return _get("graphicsMemorySizeInKB"); }
   default void setGraphicsMemorySizeInKB(Long v) { _set("graphicsMemorySizeInKB", v); }
}
