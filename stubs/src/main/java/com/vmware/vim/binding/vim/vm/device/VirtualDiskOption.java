// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualDiskOption (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.option.BoolOption;

public interface VirtualDiskOption extends VirtualDeviceOption {
   interface FlatVer2BackingOption extends VirtualDeviceOption.BackingOption {
      default BoolOption getSplit() { return _get("split"); }
      default void setSplit(BoolOption v) { _set("split", v); }
      default BoolOption getThinProvisioned() { return _get("thinProvisioned"); }
      default void setThinProvisioned(BoolOption v) { _set("thinProvisioned", v); }
      default BoolOption getEagerlyScrub() { return _get("eagerlyScrub"); }
      default void setEagerlyScrub(BoolOption v) { _set("eagerlyScrub", v); }
   }
   enum CompatibilityMode { virtualMode, physicalMode }
   enum DiskMode { persistent, nonpersistent, undoable, independent_persistent, independent_nonpersistent, append }
}
