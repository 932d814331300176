// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor (written from this project's calls).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ConfigOptionDescriptor extends DataObject {
   default String getKey() { return _get("key"); }
   default void setKey(String v) { _set("key", v); }
   default ManagedObjectReference[] getHost() { return _get("host"); }
   default void setHost(ManagedObjectReference[] v) { _set("host", v); }
}
