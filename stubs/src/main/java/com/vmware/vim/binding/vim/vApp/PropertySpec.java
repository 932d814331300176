// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vApp.PropertySpec (written from this project's calls).
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;

public interface PropertySpec extends ArrayUpdateSpec {
   default PropertyInfo getInfo() { return _get("info"); }
   default void setInfo(PropertyInfo v) { _set("info", v); }
}
