package com.vmware.vdcs.vm;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vdcs.VmComplianceState;
import com.vmware.vcenter.vdcs.VmComplianceState.Status;
import com.vmware.vdcs.storagefabric.api.StorageProfileComplianceResult;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceStatus;
import com.vmware.vim.binding.pbm.compliance.PolicyStatus;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolver helps to compute the consolidated compliance, compute the status of
 * all the given results and then merges into the consolidated compliance state.
 *
 */
public class VmComplianceResultResolver implements Serializable {

   private static final long serialVersionUID = 1L;

   private static Logger LOG =
         LoggerHelper.getLogger(VmComplianceResultResolver.class.getName());

   private final String vmId;

   /**
    * Captured once in the constructor, so every compute() call reports the construction time as
    * the last compliance check time, not the time of the call.
    */
   private final Calendar startTime;

   /** Storage Fabric Compliance. */
   private StorageProfileComplianceResult storageComplianceResult;

   /**
    * Constructor which takes the VM MorId for which the compliance needs to be
    * checked.
    *
    * @param vmId VM MorId
    */
   public VmComplianceResultResolver(String vmId) {
      this.vmId = vmId;
      this.startTime = Calendar.getInstance();
   }

   /**
    * Add Storage profile result..
    *
    * @param storageComplianceResult {@link StorageProfileComplianceResult}
    */
   public void add(StorageProfileComplianceResult storageComplianceResult) {
      // Only one storage result is kept: a later call replaces the earlier one, and passing null
      // makes compute() report COMPLIANT with no messages.
      this.storageComplianceResult = storageComplianceResult;
   }

   /**
    * Compute the VM compliance result..
    *
    * @return VmComplianceState {@link VmComplianceState}
    *
    */
   public VmComplianceState compute() {

      VmComplianceState vmComplianceState = create();

      //Aggregated status is the overall status from all the all
      //compliance results.
      Status status = getAggregatedStatus();
      LOG.debug("The aggregated VM {0} Compliance status: {1}",
                vmId,
                status);

      vmComplianceState.setComplianceStatus(status);

      List<LocalizableMessage> failures = new ArrayList<>();
      failures.addAll(getStorageComplianceFailures());

      if (failures.size() > 0) {
         LOG.debug("The aggregated VM {0} compliance failures: {1}",
                   vmId,
                   failures);
      }
      // Always set, even when empty, so callers get a list rather than null.
      vmComplianceState.setComplianceMessages(failures);
      return vmComplianceState;
   }

   /**
    * Construct the VM compliance with basic details..
    *
    * @return VmComplianceState {@link VmComplianceState}
    */
   private VmComplianceState create() {

      VmComplianceState vmComplianceState = new VmComplianceState();

      vmComplianceState.setId(vmId);
      vmComplianceState.setLastComplianceCheckTime(startTime);

      return vmComplianceState;
   }

   /**
    * Compute the aggregated VM compliance status based on all the given
    * compliance results. Unknown takes precedence over not compliant; if no
    * result is unknown or not compliant, the VM is considered to be compliant.
    *
    * @return {@link Status}
    */
   private Status getAggregatedStatus() {

      // Collects the distinct mapped statuses; precedence comes only from the order of the checks
      // below, not from the set.
      Set<Status> complianceStatusStats = new HashSet<>();

      // get aggregated status from storage fabric compliance result
      if (storageComplianceResult != null) {
         ComplianceStatus status = storageComplianceResult.getComplianceStatus();
         LOG.trace("Storage Fabric returns overall compliance status {0} for VM {1}",
                   status,
                   vmId);
         Status mappedVmComplianceStatus = mapComplianceStatus(status);
         complianceStatusStats.add(mappedVmComplianceStatus);
      }

      // UNKNOWN must be checked before NOT_COMPLIANT so an undeterminable result is never reported
      // as a definite violation.
      if (complianceStatusStats.contains(Status.UNKNOWN)) {
         return Status.UNKNOWN;
      } else if (complianceStatusStats.contains(Status.NOT_COMPLIANT)) {
         return Status.NOT_COMPLIANT;
      } else if (complianceStatusStats.contains(Status.COMPLIANT)) {
         return Status.COMPLIANT;
      } else { // no compliance results
         // With no storage result added, the VM is reported COMPLIANT.
         return Status.COMPLIANT;
      }
   }

   /**
    * Retrieve the VM compliance failures from the Storage compliance results.
    *
    * @return List of compliance failures.
    */
   private List<LocalizableMessage> getStorageComplianceFailures() {

      List<LocalizableMessage> failures = new ArrayList<>();

      // add any compliance failure from storage fabric compliance
      if (storageComplianceResult != null) {
         ComplianceStatus status = storageComplianceResult.getComplianceStatus();
         // Messages are produced only for nonCompliant; an unknown status yields UNKNOWN with an
         // empty message list.
         if (ComplianceStatus.nonCompliant.equals(status)) {
            for (PolicyStatus policyStatus : storageComplianceResult.getViolatedPolicies()) {
               LocalizableMessage complianceFailure = mapComplianceFailure(policyStatus);
               failures.add(complianceFailure);
            }
         }
      }

      return failures;
   }

   /**
    * Convert the storage profile compliance status to the corresponding VM
    * compliance status. Not applicable is treated as compliant; any other
    * unsupported status is rejected with an error.
    *
    * @param storageProfileComplianceStatus
    * @return {@link Status}
    */
   private Status mapComplianceStatus(
         ComplianceStatus storageProfileComplianceStatus) {
      // Switching on a null enum throws NullPointerException, so a result with no compliance
      // status fails here.
      switch (storageProfileComplianceStatus) {
         case compliant:
            return Status.COMPLIANT;
         case nonCompliant:
            return Status.NOT_COMPLIANT;
         case unknown:
            return Status.UNKNOWN;
         // notApplicable maps to COMPLIANT, so it neither raises the aggregate status nor adds
         // messages.
         case notApplicable:
            return Status.COMPLIANT;
         default:
            // Any other enum constant is rejected with an Unsupported error carrying the
            // constant's name.
            throw VapiErrorBuilder.build(Unsupported.class,
                                         MessageKeys.unknown_compliance_status,
                                         new Object[] { storageProfileComplianceStatus
                                                  .name() });
      }
   }

   /**
    * Convert the input storage profile compliance failure in to the correct
    * user facing message.
    *
    * @param policyStatus
    * @return {@link LocalizableMessage}
    */
   private LocalizableMessage mapComplianceFailure(PolicyStatus policyStatus) {
      CapabilityInstance expectedPolicyInstance = policyStatus
               .getExpectedValue();
      // The message carries the VM id and the id of the expected capability instance.
      return MessageKeys.storage_profile_out_of_compliance.getLocalizable(
               vmId,
               expectedPolicyInstance.getId().getId());
   }
}
