// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vApp.VAppImportSpec (written from this project's calls).
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vim.ImportSpec;
import com.vmware.vim.binding.vim.ResourceConfigSpec;

public interface VAppImportSpec extends ImportSpec {
   default String getName() { return _get("name"); }
   default void setName(String v) { _set("name", v); }
   default VAppConfigSpec getVAppConfigSpec() { return _get("vAppConfigSpec"); }
   default void setVAppConfigSpec(VAppConfigSpec v) { _set("vAppConfigSpec", v); }
   default ResourceConfigSpec getResourcePoolSpec() { return _get("resourcePoolSpec"); }
   default void setResourcePoolSpec(ResourceConfigSpec v) { _set("resourcePoolSpec", v); }
   default ImportSpec[] getChild() { return _get("child"); }
   default void setChild(ImportSpec[] v) { _set("child", v); }
}
