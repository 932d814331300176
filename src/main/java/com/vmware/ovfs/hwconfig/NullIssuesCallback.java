/*
 * IssuesCallback whose three methods discard every issue. getInstance returns one shared instance,
 * usable wherever a callback is required but the warnings are not wanted.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.vcenter.ovf.ParseIssue;

public class NullIssuesCallback implements IssuesCallback {
   private static final IssuesCallback INSTANCE = new NullIssuesCallback();
   @Override
   public void addWarningGettingProvider(ParseIssue issue) {
   }

   @Override
   public void addWarningGettingConfig(ParseIssue issue) {
   }

   @Override
   public void addWarningGettingVersionProvider(ParseIssue issue) {
   }

   public static IssuesCallback getInstance() {
      return (INSTANCE);
   }
}
