// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult (written from this project's calls).
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vim.cluster.DrsFaults;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * vSphere's result also carries a task reference, which this stub lacks.
 */
public interface StoragePlacementResult extends DataObject {
   default Recommendation[] getRecommendations() { return _get("recommendations"); }
   default void setRecommendations(Recommendation[] v) { _set("recommendations", v); }
   default DrsFaults getDrsFault() { return _get("drsFault"); }
   default void setDrsFault(DrsFaults v) { _set("drsFault", v); }
}
