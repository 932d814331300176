// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.cluster.PlacementAction (written from this project's calls).
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface PlacementAction extends Action {
   default ManagedObjectReference getTargetHost() { return _get("targetHost"); }
   default void setTargetHost(ManagedObjectReference v) { _set("targetHost", v); }
   default RelocateSpec getRelocateSpec() { return _get("relocateSpec"); }
   default void setRelocateSpec(RelocateSpec v) { _set("relocateSpec", v); }
}
