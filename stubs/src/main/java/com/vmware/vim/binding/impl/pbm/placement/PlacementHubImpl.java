// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.pbm.placement.PlacementHubImpl (written from this project's calls).
package com.vmware.vim.binding.impl.pbm.placement;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

public class PlacementHubImpl extends DataObjectImpl implements PlacementHub {
   public PlacementHubImpl() { }
   public PlacementHubImpl(String hubType, String hubId) {
      _set("hubType", hubType);
      _set("hubId", hubId);
   }
}
