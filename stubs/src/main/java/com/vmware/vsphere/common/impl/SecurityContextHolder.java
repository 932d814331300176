// Stand-in for com.vmware.vsphere.common.impl.SecurityContextHolder (written from this project's calls).
package com.vmware.vsphere.common.impl;

import java.util.Collections;
import java.util.List;

/**
 * The user the service acts for, and the user's groups. Set by the host of the service (the
 * stand-in host serves one user at a time); read on any thread.
 */
public final class SecurityContextHolder {

   private static volatile String username;
   private static volatile List<String> groupNames = Collections.emptyList();

   private SecurityContextHolder() {
   }

   public static void setContext(String user, List<String> groups) {
      username = user;
      groupNames = groups == null ? Collections.emptyList() : Collections.unmodifiableList(groups);
   }

   public static String getUsername() {
      return username;
   }

   public static List<String> getGroupNames() {
      return groupNames;
   }
}
