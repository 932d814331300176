// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.ConfigSpecImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.ConfigSpec;

public class ConfigSpecImpl extends DataObjectImpl implements ConfigSpec {
   public static class FilesImpl extends DataObjectImpl implements ConfigSpec.Files { }
}
