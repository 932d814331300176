// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl (written from this project's calls).
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class TagInfoImpl extends DataObjectImpl implements TagInfo {
   public TagInfoImpl() { }
   /**
    * unnamed1 is ignored here; the binding's constructor stores it.
    */
   public TagInfoImpl(String name, String description, Object unnamed1) {
      _set("name", name);
      _set("description", description);
   }
}
