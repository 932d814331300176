// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl (written from this project's calls).
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class CategoryInfoImpl extends DataObjectImpl implements CategoryInfo {
   public CategoryInfoImpl() { }
   /**
    * The last three arguments are ignored here; the binding's constructor stores every argument.
    */
   public CategoryInfoImpl(String name, String description, CategoryInfo.Cardinality cardinality,
         Object unnamed1, Object unnamed2, Object unnamed3) {
      _set("name", name);
      _set("description", description);
      _set("cardinality", cardinality);
   }
}
