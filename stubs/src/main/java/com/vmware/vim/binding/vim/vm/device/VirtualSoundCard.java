// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualSoundCard (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualSoundCard extends VirtualDevice {
   interface DeviceBackingInfo extends VirtualDevice.DeviceBackingInfo { }
}
