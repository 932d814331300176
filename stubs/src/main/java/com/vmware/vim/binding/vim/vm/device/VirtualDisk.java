// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualDisk (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.SharesInfo;

/**
 * Disk settings and backing variants whose accessors all reach DataObject._get/_set; in this stub
 * those throw UnsupportedOperationException unless an implementing class overrides them, whereas
 * the library's disk objects store and return their values.
 */
public interface VirtualDisk extends VirtualDevice {
   /**
    * Through _long an unset capacity would read as 0, but _get throws first unless overridden.
    */
   default long getCapacityInKB() { return _long("capacityInKB"); }
   default void setCapacityInKB(long v) { _set("capacityInKB", v); }
   default Long getCapacityInBytes() { return _get("capacityInBytes"); }
   default void setCapacityInBytes(Long v) { _set("capacityInBytes", v); }
   default SharesInfo getShares() { return _get("shares"); }
   default void setShares(SharesInfo v) { _set("shares", v); }
   /**
    * Typed as Object here, while the library uses StorageIOAllocationInfo.
    */
   default Object getStorageIOAllocation() { return _get("storageIOAllocation"); }
   default void setStorageIOAllocation(Object v) { _set("storageIOAllocation", v); }
   default String getDiskObjectId() { return _get("diskObjectId"); }
   default void setDiskObjectId(String v) { _set("diskObjectId", v); }
   /**
    * Typed as Object here, while the library uses VFlashCacheConfigInfo.
    */
   default Object getVFlashCacheConfigInfo() { return _get("vFlashCacheConfigInfo"); }
   default void setVFlashCacheConfigInfo(Object v) { _set("vFlashCacheConfigInfo", v); }
   interface FlatVer1BackingInfo extends VirtualDevice.FileBackingInfo {
      default VirtualDisk.FlatVer1BackingInfo getParent() { return _get("parent"); }
      default void setParent(VirtualDisk.FlatVer1BackingInfo v) { _set("parent", v); }
   }
   interface FlatVer2BackingInfo extends VirtualDevice.FileBackingInfo {
      default String getDiskMode() { return _get("diskMode"); }
      default void setDiskMode(String v) { _set("diskMode", v); }
      default Boolean getSplit() { return _get("split"); }
      default void setSplit(Boolean v) { _set("split", v); }
      default Boolean getWriteThrough() { return _get("writeThrough"); }
      default void setWriteThrough(Boolean v) { _set("writeThrough", v); }
      default Boolean getThinProvisioned() { return _get("thinProvisioned"); }
      default void setThinProvisioned(Boolean v) { _set("thinProvisioned", v); }
      default Boolean getEagerlyScrub() { return _get("eagerlyScrub"); }
      default void setEagerlyScrub(Boolean v) { _set("eagerlyScrub", v); }
      default String getDeltaDiskFormat() { return _get("deltaDiskFormat"); }
      default void setDeltaDiskFormat(String v) { _set("deltaDiskFormat", v); }
      default VirtualDisk.FlatVer2BackingInfo getParent() { return _get("parent"); }
      default void setParent(VirtualDisk.FlatVer2BackingInfo v) { _set("parent", v); }
   }
   interface SparseVer1BackingInfo extends VirtualDevice.FileBackingInfo {
      default VirtualDisk.SparseVer1BackingInfo getParent() { return _get("parent"); }
      default void setParent(VirtualDisk.SparseVer1BackingInfo v) { _set("parent", v); }
   }
   interface SparseVer2BackingInfo extends VirtualDevice.FileBackingInfo {
      default VirtualDisk.SparseVer2BackingInfo getParent() { return _get("parent"); }
      default void setParent(VirtualDisk.SparseVer2BackingInfo v) { _set("parent", v); }
   }
   interface SeSparseBackingInfo extends VirtualDevice.FileBackingInfo {
      default String getDiskMode() { return _get("diskMode"); }
      default void setDiskMode(String v) { _set("diskMode", v); }
      default Boolean getWriteThrough() { return _get("writeThrough"); }
      default void setWriteThrough(Boolean v) { _set("writeThrough", v); }
      default String getDeltaDiskFormat() { return _get("deltaDiskFormat"); }
      default void setDeltaDiskFormat(String v) { _set("deltaDiskFormat", v); }
      default Integer getGrainSize() { return _get("grainSize"); }
      default void setGrainSize(Integer v) { _set("grainSize", v); }
      default VirtualDisk.SeSparseBackingInfo getParent() { return _get("parent"); }
      default void setParent(VirtualDisk.SeSparseBackingInfo v) { _set("parent", v); }
   }
   interface RawDiskMappingVer1BackingInfo extends VirtualDevice.FileBackingInfo {
      default String getLunUuid() { return _get("lunUuid"); }
      default void setLunUuid(String v) { _set("lunUuid", v); }
      default String getDeviceName() { return _get("deviceName"); }
      default void setDeviceName(String v) { _set("deviceName", v); }
      default String getCompatibilityMode() { return _get("compatibilityMode"); }
      default void setCompatibilityMode(String v) { _set("compatibilityMode", v); }
      default String getDiskMode() { return _get("diskMode"); }
      default void setDiskMode(String v) { _set("diskMode", v); }
      default VirtualDisk.RawDiskMappingVer1BackingInfo getParent() { return _get("parent"); }
      default void setParent(VirtualDisk.RawDiskMappingVer1BackingInfo v) { _set("parent", v); }
   }
   interface LocalPMemBackingInfo extends VirtualDevice.FileBackingInfo {
      default String getDiskMode() { return _get("diskMode"); }
      default void setDiskMode(String v) { _set("diskMode", v); }
      default VirtualDisk.LocalPMemBackingInfo getParent() { return _get("parent"); }
      default void setParent(VirtualDisk.LocalPMemBackingInfo v) { _set("parent", v); }
   }
   enum DeltaDiskFormat { redoLogFormat, nativeFormat, seSparseFormat }
}
