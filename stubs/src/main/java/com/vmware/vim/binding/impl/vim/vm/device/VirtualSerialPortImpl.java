// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.device.VirtualSerialPortImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualSerialPort;

/**
 * Each real serial-port backing class declares its own typed fields and accessors, while these
 * stub bodies declare none.
 */
public class VirtualSerialPortImpl extends DataObjectImpl implements VirtualSerialPort {
   public static class DeviceBackingInfoImpl extends DataObjectImpl implements VirtualSerialPort.DeviceBackingInfo { }
   public static class FileBackingInfoImpl extends DataObjectImpl implements VirtualSerialPort.FileBackingInfo { }
   public static class PipeBackingInfoImpl extends DataObjectImpl implements VirtualSerialPort.PipeBackingInfo { }
   public static class ThinPrintBackingInfoImpl extends DataObjectImpl implements VirtualSerialPort.ThinPrintBackingInfo { }
   public static class URIBackingInfoImpl extends DataObjectImpl implements VirtualSerialPort.URIBackingInfo { }
}
