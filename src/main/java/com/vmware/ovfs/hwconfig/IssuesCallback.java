/*
 * Receives parse issues as warnings, with one method per stage: getting a provider, a config, or a
 * version provider.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.vcenter.ovf.ParseIssue;

public interface IssuesCallback {
   void addWarningGettingProvider(ParseIssue issue);
   void addWarningGettingConfig(ParseIssue issue);
   void addWarningGettingVersionProvider(ParseIssue issue);
}
