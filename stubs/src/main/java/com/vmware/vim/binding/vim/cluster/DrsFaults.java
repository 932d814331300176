// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.cluster.DrsFaults (written from this project's calls).
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DataObject;

public interface DrsFaults extends DataObject {
   default String getReason() { return _get("reason"); }
   default void setReason(String v) { _set("reason", v); }
}
