// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.DescriptionImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.Description;

public class DescriptionImpl extends DataObjectImpl implements Description {
   public DescriptionImpl() { }
   public DescriptionImpl(String label, String summary) {
      _set("label", label);
      _set("summary", summary);
   }
}
