// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualIDEControllerOption (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.option.IntOption;

public interface VirtualIDEControllerOption extends VirtualControllerOption {
   default IntOption getNumIDEDisks() { return _get("numIDEDisks"); }
   default void setNumIDEDisks(IntOption v) { _set("numIDEDisks", v); }
   default IntOption getNumIDECdroms() { return _get("numIDECdroms"); }
   default void setNumIDECdroms(IntOption v) { _set("numIDECdroms", v); }
}
