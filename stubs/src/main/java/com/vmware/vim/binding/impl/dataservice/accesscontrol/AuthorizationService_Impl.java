// Stand-in for the vSphere binding managed-object implementation namespace com.vmware.vim.binding.impl.dataservice.accesscontrol.AuthorizationService_Impl (written from this project's calls).
package com.vmware.vim.binding.impl.dataservice.accesscontrol;

import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class AuthorizationService_Impl {
   public static class PrivilegeCheckRequestImpl extends DataObjectImpl implements AuthorizationService.PrivilegeCheckRequest { }
}
