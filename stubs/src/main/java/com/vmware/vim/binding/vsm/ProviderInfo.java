// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vsm.ProviderInfo (written from this project's calls).
package com.vmware.vim.binding.vsm;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ProviderInfo extends DataObject {
   default String getKey() { return _get("key"); }
   default void setKey(String v) { _set("key", v); }
   default String getVServiceType() { return _get("vServiceType"); }
   default void setVServiceType(String v) { _set("vServiceType", v); }
   default String getPrivilegeId() { return _get("privilegeId"); }
   default void setPrivilegeId(String v) { _set("privilegeId", v); }
}
