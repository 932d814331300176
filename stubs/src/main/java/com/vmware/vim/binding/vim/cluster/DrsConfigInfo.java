// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.cluster.DrsConfigInfo (written from this project's calls).
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DataObject;

public interface DrsConfigInfo extends DataObject {
   default Boolean getEnabled() { return _get("enabled"); }
   default void setEnabled(Boolean v) { _set("enabled", v); }
   default DrsConfigInfo.DrsBehavior getDefaultVmBehavior() { return _get("defaultVmBehavior"); }
   default void setDefaultVmBehavior(DrsConfigInfo.DrsBehavior v) { _set("defaultVmBehavior", v); }
   enum DrsBehavior { manual, partiallyAutomated, fullyAutomated }
}
