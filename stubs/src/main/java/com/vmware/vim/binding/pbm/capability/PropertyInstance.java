// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.capability.PropertyInstance (written from this project's calls).
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.vmodl.DataObject;

public interface PropertyInstance extends DataObject {
   default String getId() { return _get("id"); }
   default void setId(String v) { _set("id", v); }
   default Object getValue() { return _get("value"); }
   default void setValue(Object v) { _set("value", v); }
}
