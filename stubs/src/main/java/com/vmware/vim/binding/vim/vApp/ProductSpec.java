// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vApp.ProductSpec (written from this project's calls).
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;

public interface ProductSpec extends ArrayUpdateSpec {
   default ProductInfo getInfo() { return _get("info"); }
   default void setInfo(ProductInfo v) { _set("info", v); }
}
