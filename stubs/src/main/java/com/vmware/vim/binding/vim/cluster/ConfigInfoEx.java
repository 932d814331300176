// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.cluster.ConfigInfoEx (written from this project's calls).
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vim.ComputeResource;

public interface ConfigInfoEx extends ComputeResource.ConfigInfo {
   default DrsConfigInfo getDrsConfig() { return _get("drsConfig"); }
   default void setDrsConfig(DrsConfigInfo v) { _set("drsConfig", v); }
}
