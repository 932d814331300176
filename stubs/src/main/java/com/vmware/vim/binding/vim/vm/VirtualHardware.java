// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.VirtualHardware (written from this project's calls).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.DataObject;

public interface VirtualHardware extends DataObject {
   default VirtualDevice[] getDevice() { return _get("device"); }
   default void setDevice(VirtualDevice[] v) { _set("device", v); }
   /**
    * numCPU and memoryMB use Integer here, so an unset value reads as null; the binding declares
    * both as required primitive int.
    */
   default Integer getNumCPU() { return _get("numCPU"); }
   default void setNumCPU(Integer v) { _set("numCPU", v); }
   default Integer getNumCoresPerSocket() { return _get("numCoresPerSocket"); }
   default void setNumCoresPerSocket(Integer v) { _set("numCoresPerSocket", v); }
   default Integer getMemoryMB() { return _get("memoryMB"); }
   default void setMemoryMB(Integer v) { _set("memoryMB", v); }
   default Boolean getVirtualICH7MPresent() { return _get("virtualICH7MPresent"); }
   default void setVirtualICH7MPresent(Boolean v) { _set("virtualICH7MPresent", v); }
   default Boolean getVirtualSMCPresent() { return _get("virtualSMCPresent"); }
   default void setVirtualSMCPresent(Boolean v) { _set("virtualSMCPresent", v); }
}
