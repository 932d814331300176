/*
 * Accumulates validation findings in three separate lists of errors, warnings and infos, each of
 * which only grows by appending. Findings from several validators are combined with addResult.
 */
package com.vmware.ovfs;

import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfInfo;
import com.vmware.vcenter.ovf.OvfWarning;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Container for OVF validation result.
 */
public class OvfValidateResult implements Serializable {

   private static final long serialVersionUID = 1L;

   private final Collection<OvfError> errors = new ArrayList<>();
   private final Collection<OvfWarning> warnings = new ArrayList<>();
   private final Collection<OvfInfo> infos = new ArrayList<>();

   /**
    * Add an OvfError to the result.
    */
   public void addError(final OvfError error) {
      errors.add(error);
   }

   /**
    * Returns true after any addError, or after any merge that brought in at least one error.
    */
   public boolean hasErrors() {
      if (errors.size() > 0) {
         return true;
      }
      return false;
   }

   public Collection<OvfError> getErrors() {
      return errors;
   }

   /**
    * Add an OvfWarning to the result.
    */
   public void addWarning(final OvfWarning warning) {
      warnings.add(warning);
   }

   public boolean hasWarnings() {
      if (warnings.size() > 0) {
         return true;
      }
      return false;
   }

   public Collection<OvfWarning> getWarnings() {
      return warnings;
   }

   /**
    * Add an OvfInfo to the result.
    */
   public void addInfo(final OvfInfo info) {
      infos.add(info);
   }

   public boolean hasInfos() {
      if (infos.size() > 0) {
         return true;
      }
      return false;
   }

   public Collection<OvfInfo> getInfos() {
      return infos;
   }

   /**
    * Add an OvfValidateResult object to this object.
    */
   public void addResult(OvfValidateResult r) {
      // A null result is treated as having no findings, so callers can merge a validator's output
      // without checking it first.
      if (r == null) {
         return;
      }
      errors.addAll(r.getErrors());
      warnings.addAll(r.getWarnings());
      infos.addAll(r.getInfos());
   }
}
