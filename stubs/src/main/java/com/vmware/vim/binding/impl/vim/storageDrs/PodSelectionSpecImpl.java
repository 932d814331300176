// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.storageDrs.PodSelectionSpecImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.storageDrs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec;

public class PodSelectionSpecImpl extends DataObjectImpl implements PodSelectionSpec {
   public static class DiskLocatorImpl extends DataObjectImpl implements PodSelectionSpec.DiskLocator { }
   public static class VmPodConfigImpl extends DataObjectImpl implements PodSelectionSpec.VmPodConfig { }
}
