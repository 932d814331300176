// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.option.BoolOption (written from this project's calls).
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.DataObject;

public interface BoolOption extends DataObject {
   default boolean isSupported() { return _bool("supported"); }
   default void setSupported(boolean v) { _set("supported", v); }
}
