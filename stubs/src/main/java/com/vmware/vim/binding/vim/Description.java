// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.Description (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public interface Description extends DataObject {
   default String getLabel() { return _get("label"); }
   default void setLabel(String v) { _set("label", v); }
   default String getSummary() { return _get("summary"); }
   default void setSummary(String v) { _set("summary", v); }
}
