// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.storageDrs.StoragePlacementAction (written from this project's calls).
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Unlike vSphere's type, this stub keeps no VM reference and no space or I/O utilization figures.
 */
public interface StoragePlacementAction extends Action {
   default ManagedObjectReference getDestination() { return _get("destination"); }
   default void setDestination(ManagedObjectReference v) { _set("destination", v); }
   default RelocateSpec getRelocateSpec() { return _get("relocateSpec"); }
   default void setRelocateSpec(RelocateSpec v) { _set("relocateSpec", v); }
}
