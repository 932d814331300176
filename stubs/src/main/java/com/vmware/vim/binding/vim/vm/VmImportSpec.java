// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.VmImportSpec (written from this project's calls).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.ImportSpec;

public interface VmImportSpec extends ImportSpec {
   default ConfigSpec getConfigSpec() { return _get("configSpec"); }
   default void setConfigSpec(ConfigSpec v) { _set("configSpec", v); }
}
