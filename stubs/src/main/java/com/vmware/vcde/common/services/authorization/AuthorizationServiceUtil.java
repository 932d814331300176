// Stand-in for the vCDE utility com.vmware.vcde.common.services.authorization.AuthorizationServiceUtil (written from this project's calls).
package com.vmware.vcde.common.services.authorization;

import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Answers the global privileges of the user; here the fixed set it was given. */
public class AuthorizationServiceUtil {

   private final List<String> globalPrivileges;

   public AuthorizationServiceUtil(Collection<String> globalPrivileges) {
      this.globalPrivileges = new ArrayList<>(globalPrivileges);
   }

   public void getUserGlobalPrivileges(Future<String[]> result) {
      result.set(globalPrivileges.toArray(new String[0]));
   }
}
