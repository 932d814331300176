// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.AboutInfo (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public interface AboutInfo extends DataObject {
   default String getInstanceUuid() { return _get("instanceUuid"); }
   default void setInstanceUuid(String v) { _set("instanceUuid", v); }
}
