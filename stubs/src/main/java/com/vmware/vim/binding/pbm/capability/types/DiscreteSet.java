// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.capability.types.DiscreteSet (written from this project's calls).
package com.vmware.vim.binding.pbm.capability.types;

import com.vmware.vim.binding.vmodl.DataObject;

public interface DiscreteSet extends DataObject {
   default Object[] getValues() { return _get("values"); }
   default void setValues(Object[] v) { _set("values", v); }
}
