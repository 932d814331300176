// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.option.OptionValue (written from this project's calls).
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.DataObject;

public interface OptionValue extends DataObject {
   default String getKey() { return _get("key"); }
   default void setKey(String v) { _set("key", v); }
   default Object getValue() { return _get("value"); }
   default void setValue(Object v) { _set("value", v); }
}
