// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vmodl.KeyAnyValue (written from this project's calls).
package com.vmware.vim.binding.vmodl;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class KeyAnyValue extends DataObjectImpl {
   public String getKey() { return _get("key"); }
   public void setKey(String v) { _set("key", v); }
   public Object getValue() { return _get("value"); }
   public void setValue(Object v) { _set("value", v); }
}
