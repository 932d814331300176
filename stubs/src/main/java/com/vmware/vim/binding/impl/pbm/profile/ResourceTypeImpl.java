// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.pbm.profile.ResourceTypeImpl (written from this project's calls).
package com.vmware.vim.binding.impl.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.profile.ResourceType;

public class ResourceTypeImpl extends DataObjectImpl implements ResourceType {
   public ResourceTypeImpl() { }
   public ResourceTypeImpl(String resourceType) {
      _set("resourceType", resourceType);
   }
}
