// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.ClusterComputeResource (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.cluster.PlacementSpec;
import com.vmware.vim.vmomi.core.Future;

public interface ClusterComputeResource extends ComputeResource {
   void placeVm(PlacementSpec placementSpec, Future<?> future);
}
