// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.device.VirtualParallelPortImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualParallelPort;

public class VirtualParallelPortImpl extends DataObjectImpl implements VirtualParallelPort {
   public static class DeviceBackingInfoImpl extends DataObjectImpl implements VirtualParallelPort.DeviceBackingInfo { }
   public static class FileBackingInfoImpl extends DataObjectImpl implements VirtualParallelPort.FileBackingInfo { }
}
