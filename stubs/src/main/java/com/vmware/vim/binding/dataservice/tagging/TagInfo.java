// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.dataservice.tagging.TagInfo (written from this project's calls).
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.DataObject;

public interface TagInfo extends DataObject {
   default String getName() { return _get("name"); }
   default void setName(String v) { _set("name", v); }
   default String getDescription() { return _get("description"); }
   default void setDescription(String v) { _set("description", v); }
}
