// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.CustomizationSpecItem (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public interface CustomizationSpecItem extends DataObject {
   default CustomizationSpecItem.Spec getSpec() { return _get("spec"); }
   default void setSpec(CustomizationSpecItem.Spec v) { _set("spec", v); }
   interface Spec extends DataObject { }
}
