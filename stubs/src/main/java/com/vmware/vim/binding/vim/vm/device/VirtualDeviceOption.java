// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vmodl.DataObject;

public interface VirtualDeviceOption extends DataObject {
   default VirtualDeviceOption.BackingOption[] getBackingOption() { return _get("backingOption"); }
   default void setBackingOption(VirtualDeviceOption.BackingOption[] v) { _set("backingOption", v); }
   interface BackingOption extends DataObject { }
}
