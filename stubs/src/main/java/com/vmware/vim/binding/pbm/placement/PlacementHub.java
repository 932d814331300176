// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.placement.PlacementHub (written from this project's calls).
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.DataObject;

public interface PlacementHub extends DataObject {
   default String getHubType() { return _get("hubType"); }
   default void setHubType(String v) { _set("hubType", v); }
   default String getHubId() { return _get("hubId"); }
   default void setHubId(String v) { _set("hubId", v); }
}
