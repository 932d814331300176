// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.cluster.PlacementResult (written from this project's calls).
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DataObject;

public interface PlacementResult extends DataObject {
   default Recommendation[] getRecommendations() { return _get("recommendations"); }
   default void setRecommendations(Recommendation[] v) { _set("recommendations", v); }
   default DrsFaults getDrsFault() { return _get("drsFault"); }
   default void setDrsFault(DrsFaults v) { _set("drsFault", v); }
}
