// Stand-in for the OVF library's checked com.vmware.ovf.OvfException (written from this project's calls).
package com.vmware.ovf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OvfException extends Exception {
   private static final long serialVersionUID = 1L;
   private final List<OvfIssue> issues = new ArrayList<>();

   public OvfException(OvfIssue issue) {
      super(issue.getLocalizedMessage());
      issues.add(issue);
   }

   public Collection<OvfIssue> getIssues() {
      return issues;
   }
}
