// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualParallelPort (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualParallelPort extends VirtualDevice {
   interface DeviceBackingInfo extends VirtualDevice.DeviceBackingInfo { }
   interface FileBackingInfo extends VirtualDevice.FileBackingInfo { }
}
