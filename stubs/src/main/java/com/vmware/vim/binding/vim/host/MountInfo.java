// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.host.MountInfo (written from this project's calls).
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public interface MountInfo extends DataObject {
   default String getAccessMode() { return _get("accessMode"); }
   default void setAccessMode(String v) { _set("accessMode", v); }
   default Boolean getAccessible() { return _get("accessible"); }
   default void setAccessible(Boolean v) { _set("accessible", v); }
   enum AccessMode { readWrite, readOnly }
}
