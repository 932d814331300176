// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Accessors throw through DataObject unless overridden; unlike the library, FileOperation lacks
 * replace.
 */
public interface VirtualDeviceSpec extends DataObject {
   default VirtualDeviceSpec.Operation getOperation() { return _get("operation"); }
   default void setOperation(VirtualDeviceSpec.Operation v) { _set("operation", v); }
   default VirtualDeviceSpec.FileOperation getFileOperation() { return _get("fileOperation"); }
   default void setFileOperation(VirtualDeviceSpec.FileOperation v) { _set("fileOperation", v); }
   default VirtualDevice getDevice() { return _get("device"); }
   default void setDevice(VirtualDevice v) { _set("device", v); }
   default ProfileSpec[] getProfile() { return _get("profile"); }
   default void setProfile(ProfileSpec[] v) { _set("profile", v); }
   enum Operation { add, remove, edit }
   enum FileOperation { create, destroy }
}
