// Stand-in for the OVF library's com.vmware.ovf.OvfResult (written from this project's calls).
package com.vmware.ovf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OvfResult<T> implements Serializable {
   private static final long serialVersionUID = 1L;

   private final List<OvfIssue> errors = new ArrayList<>();
   private final List<OvfIssue> warnings = new ArrayList<>();
   private final List<OvfIssue> infos = new ArrayList<>();
   private T result;

   public OvfResult() {
   }

   public T getResult() {
      return result;
   }

   public void setResult(T result) {
      this.result = result;
   }

   public boolean hasErrors() {
      return !errors.isEmpty();
   }

   public boolean hasWarnings() {
      return !warnings.isEmpty();
   }

   public List<OvfIssue> getErrors() {
      return errors;
   }

   public List<OvfIssue> getWarnings() {
      return warnings;
   }

   public List<OvfIssue> getInfos() {
      return infos;
   }

   public void addError(OvfIssue issue) {
      errors.add(issue);
   }

   public void addErrors(Collection<OvfIssue> issues) {
      errors.addAll(issues);
   }

   public void addWarning(OvfIssue issue) {
      warnings.add(issue);
   }

   public void addWarnings(Collection<OvfIssue> issues) {
      warnings.addAll(issues);
   }

   public void addInfos(Collection<OvfIssue> issues) {
      infos.addAll(issues);
   }

   public void addResult(OvfResult<?> other) {
      errors.addAll(other.getErrors());
      warnings.addAll(other.getWarnings());
      infos.addAll(other.getInfos());
   }

   @Override
   public String toString() {
      return "OvfResult[errors=" + errors + ", warnings=" + warnings + ", infos=" + infos + "]";
   }
}
