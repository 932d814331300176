// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService (written from this project's calls).
package com.vmware.vim.binding.dataservice.accesscontrol;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;
import java.net.URI;

public interface AuthorizationService extends ManagedObject {
   void hasPrivilegesBatch(AuthorizationService.PrivilegeCheckRequest[] requests, String user, String[] groups, Future<?> future);
   interface PrivilegeCheckRequest extends DataObject {
      default URI getDocUri() { return _get("docUri"); }
      default void setDocUri(URI v) { _set("docUri", v); }
      default String[] getPrivileges() { return _get("privileges"); }
      default void setPrivileges(String[] v) { _set("privileges", v); }
   }
   interface PrivilegeCheckResult extends DataObject {
      default URI getDocUri() { return _get("docUri"); }
      default void setDocUri(URI v) { _set("docUri", v); }
      default boolean isDocResult() { return _bool("docResult"); }
      default void setDocResult(boolean v) { _set("docResult", v); }
   }
}
