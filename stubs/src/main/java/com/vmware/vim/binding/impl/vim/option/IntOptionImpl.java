// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.option.IntOptionImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.option;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.option.IntOption;

public class IntOptionImpl extends DataObjectImpl implements IntOption {
   public IntOptionImpl() { }
   public IntOptionImpl(Boolean valueIsReadonly, int min, int max, int defaultValue) {
      _set("valueIsReadonly", valueIsReadonly);
      _set("min", min);
      _set("max", max);
      _set("defaultValue", defaultValue);
   }
}
