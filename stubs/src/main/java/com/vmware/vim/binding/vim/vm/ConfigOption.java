// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.ConfigOption (written from this project's calls).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.DataObject;

public interface ConfigOption extends DataObject {
   default VirtualHardwareOption getHardwareOptions() { return _get("hardwareOptions"); }
   default void setHardwareOptions(VirtualHardwareOption v) { _set("hardwareOptions", v); }
   default GuestOsDescriptor[] getGuestOSDescriptor() { return _get("guestOSDescriptor"); }
   default void setGuestOSDescriptor(GuestOsDescriptor[] v) { _set("guestOSDescriptor", v); }
   default VirtualDevice[] getDefaultDevice() { return _get("defaultDevice"); }
   default void setDefaultDevice(VirtualDevice[] v) { _set("defaultDevice", v); }
}
