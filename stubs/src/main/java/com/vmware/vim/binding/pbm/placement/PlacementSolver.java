// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.pbm.placement.PlacementSolver (written from this project's calls).
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface PlacementSolver extends ManagedObject {
   PlacementHub[] queryMatchingHub(PlacementHub[] hubsToSearch, ProfileId profile);
   void queryMatchingHub(PlacementHub[] hubsToSearch, ProfileId profile, Future<?> future);
}
