// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.device.VirtualSoundCardImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualSoundCard;

public class VirtualSoundCardImpl extends DataObjectImpl implements VirtualSoundCard {
   public static class DeviceBackingInfoImpl extends DataObjectImpl implements VirtualSoundCard.DeviceBackingInfo { }
}
