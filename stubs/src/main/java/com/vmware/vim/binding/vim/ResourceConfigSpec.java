// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.ResourceConfigSpec (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ResourceConfigSpec extends DataObject {
   default void setCpuAllocation(ResourceAllocationInfo v) { _set("cpuAllocation", v); }
   default void setMemoryAllocation(ResourceAllocationInfo v) { _set("memoryAllocation", v); }
}
