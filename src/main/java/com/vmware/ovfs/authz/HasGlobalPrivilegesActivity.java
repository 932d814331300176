/*
 * Answers, for each requested privilege ID, whether the current user holds it globally. phaseBegin
 * starts one asynchronous call for the user's global privileges and registers its future under a
 * fixed key. phaseGetUserGlobalPrivilegesResult reads that future back by the same key and marks
 * each requested privilege TRUE or FALSE. An empty request finishes at once without calling the
 * service.
 */
package com.vmware.ovfs.authz;

import com.vmware.vcde.common.services.authorization.AuthorizationServiceUtil;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Checks whether current user has global privileges using designated privilege service.
 */
@TransientActivity
public class HasGlobalPrivilegesActivity extends SimpleActivity<Map<String, Boolean>> {

   private static final Logger logger = LoggerHelper.getLogger(HasGlobalPrivilegesActivity.class);

   private static final HasGlobalPrivilegesActivity PHASES = Phases.of(HasGlobalPrivilegesActivity.class);
   private static final String GET_USER_GLOBAL_PRIVILEGES_FUTURE = "getUserGlobalPrivileges";

   private Collection<String> privileges;

   @Autowired
   private AuthorizationServiceUtil authzServiceUtil;

   /**
    * No-argument constructor for proxying the activity. Use
    * HasGlobalPrivilegesActivity(Collection<String>) instead.
    */
   public HasGlobalPrivilegesActivity() {
   }

   /**
    * Creates activity to check global privileges.
    *
    * @param privileges privilege IDs to check.
    */
   public HasGlobalPrivilegesActivity(Collection<String> privileges) {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.privileges = privileges;
   }

   /**
    * Creates activity to check global privileges.
    *
    * @param privileges privilege IDs to check.
    */
   public HasGlobalPrivilegesActivity(String ... privileges) {
      // Arrays.asList wraps the varargs array as a fixed-size list, so the list reflects that
      // array.
      this(Arrays.asList(privileges));
   }

   @Override
   public Phase phaseBegin() {
      // The empty map is the result for an empty request, and the service is never contacted in
      // that case.
      if (privileges.isEmpty()) {
         return finish(Collections.emptyMap());
      }
      try {
         BlockingFuture<String[]> future = new BlockingFuture<>();
         authzServiceUtil.getUserGlobalPrivileges(future);
         // The key registered here is the one the next phase reads. A failure while starting the
         // call is caught below, and the activity finishes with that exception.
         registerFuture(GET_USER_GLOBAL_PRIVILEGES_FUTURE, future);
         return PHASES.phaseGetUserGlobalPrivilegesResult();
      } catch (Exception e) {
         logger.error(e, "Error getting user global privileges");
         return finish(e);
      }
   }

   public Phase phaseGetUserGlobalPrivilegesResult() {
      String[] userGlobalPrivileges;
      try {
         userGlobalPrivileges = getFutureResult(GET_USER_GLOBAL_PRIVILEGES_FUTURE);
      } catch (ExecutionException e) {
         return finishExecutionException(e, "Error getting user privileges for");
      }
      Collection<String> ugps;
      // A null answer is treated as an empty list, so every requested privilege is then reported
      // as FALSE.
      if (userGlobalPrivileges == null) {
         ugps = Collections.emptyList();
      } else {
         ugps = Arrays.asList(userGlobalPrivileges);
      }
      logger.trace("User has privileges {0}", ugps);
      Map<String, Boolean> result = new HashMap<>();
      // Every requested privilege gets an entry, and a privilege listed twice ends up as a single
      // key. Example: requested [A,B] with user privileges [B,C] gives {A=false, B=true}.
      for (String privilege : privileges) {
         if (ugps.contains(privilege)) {
            logger.trace("User has privilege {0}", privilege);
            result.put(privilege, Boolean.TRUE);
         } else {
            logger.trace("User does not have privilege {0}", privilege);
            result.put(privilege, Boolean.FALSE);
         }
      }
      return finish(result);
   }

}
