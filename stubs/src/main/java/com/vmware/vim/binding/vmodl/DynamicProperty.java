// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vmodl.DynamicProperty (written from this project's calls).
package com.vmware.vim.binding.vmodl;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class DynamicProperty extends DataObjectImpl {
   public String getName() { return _get("name"); }
   public void setName(String v) { _set("name", v); }
   public Object getVal() { return _get("val"); }
   public void setVal(Object v) { _set("val", v); }
}
