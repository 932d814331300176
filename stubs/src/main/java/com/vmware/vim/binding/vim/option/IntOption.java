// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.option.IntOption (written from this project's calls).
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.DataObject;

public interface IntOption extends DataObject {
   default int getMin() { return _int("min"); }
   default void setMin(int v) { _set("min", v); }
   default int getMax() { return _int("max"); }
   default void setMax(int v) { _set("max", v); }
}
