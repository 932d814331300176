// Stand-in for the vSphere binding managed-object implementation namespace com.vmware.vim.binding.impl.vim.OvfManager_Impl (written from this project's calls).
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.OvfManager;

public class OvfManager_Impl {
   public static class CreateImportSpecParamsImpl extends DataObjectImpl implements OvfManager.CreateImportSpecParams { }
   public static class NetworkMappingImpl extends DataObjectImpl implements OvfManager.NetworkMapping { }
}
