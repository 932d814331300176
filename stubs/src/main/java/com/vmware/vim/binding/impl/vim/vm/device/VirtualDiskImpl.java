// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.device.VirtualDiskImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;

public class VirtualDiskImpl extends DataObjectImpl implements VirtualDisk {
   public VirtualDiskImpl() { }
   /**
    * The last four arguments are dropped rather than stored, unlike the real binding constructor,
    * which keeps each argument as a property.
    */
   public VirtualDiskImpl(int key, Description deviceInfo, VirtualDevice.BackingInfo backing,
         VirtualDevice.ConnectInfo connectable, VirtualDevice.BusSlotInfo slotInfo,
         Integer controllerKey, Integer unitNumber, long capacityInKB, Long capacityInBytes,
         SharesInfo shares, Object storageIOAllocation, String diskObjectId,
         Object vFlashCacheConfigInfo, Object unnamed1, Object unnamed2, Object unnamed3,
         boolean unnamed4) {
      _set("key", key);
      _set("deviceInfo", deviceInfo);
      _set("backing", backing);
      _set("connectable", connectable);
      _set("slotInfo", slotInfo);
      _set("controllerKey", controllerKey);
      _set("unitNumber", unitNumber);
      _set("capacityInKB", capacityInKB);
      _set("capacityInBytes", capacityInBytes);
      _set("shares", shares);
      _set("storageIOAllocation", storageIOAllocation);
      _set("diskObjectId", diskObjectId);
      _set("vFlashCacheConfigInfo", vFlashCacheConfigInfo);
   }
   public static class FlatVer2BackingInfoImpl extends DataObjectImpl implements VirtualDisk.FlatVer2BackingInfo { }
   public static class LocalPMemBackingInfoImpl extends DataObjectImpl implements VirtualDisk.LocalPMemBackingInfo { }
   public static class RawDiskMappingVer1BackingInfoImpl extends DataObjectImpl implements VirtualDisk.RawDiskMappingVer1BackingInfo { }
   public static class SeSparseBackingInfoImpl extends DataObjectImpl implements VirtualDisk.SeSparseBackingInfo { }
}
