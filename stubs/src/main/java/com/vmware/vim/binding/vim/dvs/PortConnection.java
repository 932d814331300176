// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.dvs.PortConnection (written from this project's calls).
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vmodl.DataObject;

public interface PortConnection extends DataObject {
   default String getSwitchUuid() { return _get("switchUuid"); }
   default void setSwitchUuid(String v) { _set("switchUuid", v); }
   default String getPortgroupKey() { return _get("portgroupKey"); }
   default void setPortgroupKey(String v) { _set("portgroupKey", v); }
}
