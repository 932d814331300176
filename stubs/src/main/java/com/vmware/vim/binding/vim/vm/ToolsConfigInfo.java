// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.ToolsConfigInfo (written from this project's calls).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ToolsConfigInfo extends DataObject {
   default Integer getToolsVersion() { return _get("toolsVersion"); }
   default void setToolsVersion(Integer v) { _set("toolsVersion", v); }
}
