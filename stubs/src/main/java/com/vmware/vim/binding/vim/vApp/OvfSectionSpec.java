// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vApp.OvfSectionSpec (written from this project's calls).
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;

public interface OvfSectionSpec extends ArrayUpdateSpec {
   default OvfSectionInfo getInfo() { return _get("info"); }
   default void setInfo(OvfSectionInfo v) { _set("info", v); }
}
