// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.device.VirtualUSBImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualUSB;

public class VirtualUSBImpl extends DataObjectImpl implements VirtualUSB {
   public static class RemoteClientBackingInfoImpl extends DataObjectImpl implements VirtualUSB.RemoteClientBackingInfo { }
   public static class RemoteHostBackingInfoImpl extends DataObjectImpl implements VirtualUSB.RemoteHostBackingInfo { }
   public static class USBBackingInfoImpl extends DataObjectImpl implements VirtualUSB.USBBackingInfo { }
}
