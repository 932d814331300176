// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.option.ArrayUpdateSpec (written from this project's calls).
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ArrayUpdateSpec extends DataObject {
   default ArrayUpdateSpec.Operation getOperation() { return _get("operation"); }
   default void setOperation(ArrayUpdateSpec.Operation v) { _set("operation", v); }
   default Object getRemoveKey() { return _get("removeKey"); }
   default void setRemoveKey(Object v) { _set("removeKey", v); }
   enum Operation { add, remove, edit }
}
