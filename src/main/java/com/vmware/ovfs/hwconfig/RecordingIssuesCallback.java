/*
 * Implements IssuesCallback by appending each reported parse issue to one of three lists, chosen
 * by the kind of lookup that raised it: provider, config or version provider. Issues keep their
 * arrival order, and no list is ever cleared or replaced.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.vcenter.ovf.ParseIssue;

import java.util.ArrayList;
import java.util.List;

public class RecordingIssuesCallback implements IssuesCallback {
   private final List<ParseIssue> warningsGettingProvider = new ArrayList<>();
   private final List<ParseIssue> warningsGettingConfig = new ArrayList<>();
   private final List<ParseIssue> warningsGettingVersionProvider = new ArrayList<>();

   @Override
   public void addWarningGettingProvider(ParseIssue ovfError) {
      warningsGettingProvider.add(ovfError);
   }

   @Override
   public void addWarningGettingConfig(ParseIssue ovfError) {
      warningsGettingConfig.add(ovfError);
   }

   @Override
   public void addWarningGettingVersionProvider(ParseIssue ovfError) {
      warningsGettingVersionProvider.add(ovfError);
   }

   /**
    * Each getter returns the live list rather than a copy, so issues added later appear in it and
    * callers can change it.
    */
   public List<ParseIssue> getWarningsGettingProvider() {
      return warningsGettingProvider;
   }

   public List<ParseIssue> getWarningsGettingConfig() {
      return warningsGettingConfig;
   }

   public List<ParseIssue> getWarningsGettingVersionProvider() {
      return warningsGettingVersionProvider;
   }
}
