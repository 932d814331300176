// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.device.VirtualCdromImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualCdrom;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualCdromImpl extends DataObjectImpl implements VirtualCdrom {
   /**
    * In these backing constructors the trailing string argument is dropped rather than stored as a
    * property, which the real binding constructors would do.
    */
   public static class AtapiBackingInfoImpl extends DataObjectImpl implements VirtualCdrom.AtapiBackingInfo {
      public AtapiBackingInfoImpl() { }
      public AtapiBackingInfoImpl(String deviceName, Boolean useAutoDetect, String unnamed1) {
         _set("deviceName", deviceName);
         _set("useAutoDetect", useAutoDetect);
      }
   }
   public static class IsoBackingInfoImpl extends DataObjectImpl implements VirtualCdrom.IsoBackingInfo {
      public IsoBackingInfoImpl() { }
      public IsoBackingInfoImpl(String fileName, ManagedObjectReference datastore, String unnamed1) {
         _set("fileName", fileName);
         _set("datastore", datastore);
      }
   }
   public static class PassthroughBackingInfoImpl extends DataObjectImpl implements VirtualCdrom.PassthroughBackingInfo {
      public PassthroughBackingInfoImpl() { }
      public PassthroughBackingInfoImpl(String deviceName, Boolean useAutoDetect, boolean exclusive,
            String unnamed1) {
         _set("deviceName", deviceName);
         _set("useAutoDetect", useAutoDetect);
         _set("exclusive", exclusive);
      }
   }
   public static class RemoteAtapiBackingInfoImpl extends DataObjectImpl implements VirtualCdrom.RemoteAtapiBackingInfo {
      public RemoteAtapiBackingInfoImpl() { }
      public RemoteAtapiBackingInfoImpl(String deviceName, Boolean useAutoDetect) {
         _set("deviceName", deviceName);
         _set("useAutoDetect", useAutoDetect);
      }
   }
   public static class RemotePassthroughBackingInfoImpl extends DataObjectImpl implements VirtualCdrom.RemotePassthroughBackingInfo {
      public RemotePassthroughBackingInfoImpl() { }
      public RemotePassthroughBackingInfoImpl(String deviceName, Boolean useAutoDetect,
            boolean exclusive) {
         _set("deviceName", deviceName);
         _set("useAutoDetect", useAutoDetect);
         _set("exclusive", exclusive);
      }
   }
}
