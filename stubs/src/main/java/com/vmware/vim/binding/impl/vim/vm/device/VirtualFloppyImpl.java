// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.device.VirtualFloppyImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualFloppy;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualFloppyImpl extends DataObjectImpl implements VirtualFloppy {
   public static class DeviceBackingInfoImpl extends DataObjectImpl implements VirtualFloppy.DeviceBackingInfo {
      public DeviceBackingInfoImpl() { }
      public DeviceBackingInfoImpl(String deviceName, Boolean useAutoDetect) {
         _set("deviceName", deviceName);
         _set("useAutoDetect", useAutoDetect);
      }
   }
   public static class ImageBackingInfoImpl extends DataObjectImpl implements VirtualFloppy.ImageBackingInfo {
      public ImageBackingInfoImpl() { }
      /**
       * The trailing string argument is dropped rather than stored as a property, which the real
       * binding constructor would do.
       */
      public ImageBackingInfoImpl(String fileName, ManagedObjectReference datastore, String unnamed1) {
         _set("fileName", fileName);
         _set("datastore", datastore);
      }
   }
   public static class RemoteDeviceBackingInfoImpl extends DataObjectImpl implements VirtualFloppy.RemoteDeviceBackingInfo {
      public RemoteDeviceBackingInfoImpl() { }
      public RemoteDeviceBackingInfoImpl(String deviceName, Boolean useAutoDetect) {
         _set("deviceName", deviceName);
         _set("useAutoDetect", useAutoDetect);
      }
   }
}
