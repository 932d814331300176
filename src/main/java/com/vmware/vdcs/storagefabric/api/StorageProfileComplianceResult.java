/*
 * Serializable pair of a VM's overall storage policy compliance status and the policy statuses it
 * violates. The array is kept and returned without copying, and toString shows a null array as
 * "null".
 */
package com.vmware.vdcs.storagefabric.api;

import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceStatus;
import com.vmware.vim.binding.pbm.compliance.PolicyStatus;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Overall storage policy compliance of a virtual machine, with the policies
 * it violates.
 */
public class StorageProfileComplianceResult implements Serializable {
   private static final long serialVersionUID = 1L;

   private final ComplianceStatus complianceStatus;
   /**
    * Only the violated policies are held here, not the status of every policy.
    */
   private final PolicyStatus[] violatedPolicies;

   public StorageProfileComplianceResult(ComplianceStatus complianceStatus,
         PolicyStatus[] violatedPolicies) {
      this.complianceStatus = complianceStatus;
      this.violatedPolicies = violatedPolicies;
   }

   public ComplianceStatus getComplianceStatus() {
      return complianceStatus;
   }

   public PolicyStatus[] getViolatedPolicies() {
      return violatedPolicies;
   }

   @Override
   public String toString() {
      return "StorageProfileComplianceResult[" + complianceStatus + ", violated="
            + Arrays.toString(violatedPolicies) + "]";
   }
}
