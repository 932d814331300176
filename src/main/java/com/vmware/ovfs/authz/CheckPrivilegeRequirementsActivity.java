/*
 * Turns a list of (privilege, entity) requirements into unauthorized messages. phaseBegin groups
 * the entity IDs by privilege and submits one HasPrivilegesActivity per privilege on the shared
 * executor. Each future is registered under a key built from a fixed prefix plus the privilege ID.
 * The next phase, phaseGetCheckPrivilegesResult, rebuilds the same keys to collect the results and
 * gathers the pairs the service answered FALSE for. It then walks the original requirements in
 * order to build one localizable message for each requirement found missing. The key format is
 * shared state between the two phases, so both places must build it identically.
 */
package com.vmware.ovfs.authz;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.impl.OvfPreInstantiateError;
import com.vmware.ovfs.impl.OvfQueryError;
import com.vmware.ovfs.params.OvfParamError;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Checks privilege requirements using designated privilege service.
 */
@TransientActivity
public class CheckPrivilegeRequirementsActivity extends SimpleActivity<OvfParamsResult> {

   private static final Logger logger = LoggerHelper.getLogger(CheckPrivilegeRequirementsActivity.class);

   private static final CheckPrivilegeRequirementsActivity PHASES = Phases.of(CheckPrivilegeRequirementsActivity.class);
   private static final String ENTITIES_PRIV_CHECK_FUTURE = "entitiesPrivCheck-";

   private Collection<PrivilegeRequirement> privilegeRequirements;

   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * No-argument constructor for proxying the activity. Use
    * CheckPrivilegeRequirementsActivity(Collection<PrivilegeRequirement>) instead.
    */
   public CheckPrivilegeRequirementsActivity() {
   }

   public CheckPrivilegeRequirementsActivity(Collection<PrivilegeRequirement> privilegeRequirements) {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.privilegeRequirements = privilegeRequirements;
   }

   @Override
   public Phase phaseBegin() {
      // A HashMultimap keeps a set per key, so duplicate (privilege, entity) requirements collapse
      // into one check. For example, (P1,e1), (P1,e2), (P1,e1), (P2,e1) become P1 → {e1,e2} and P2
      // → {e1}, giving two submissions.
      Multimap<String, String> privilegeToEntityIds = HashMultimap.create();
      for (PrivilegeRequirement requirement : this.privilegeRequirements) {
         String privilegeId = requirement.getPrivilegeId();
         String entityId = requirement.getEntityId();
         privilegeToEntityIds.put(privilegeId, entityId);
      }
      // The checks must be submitted before the next phase is returned, because that phase reads
      // their futures by key. With no requirements, nothing is submitted and the result finishes
      // with no messages.
      submitCheckEntityPrivs(privilegeToEntityIds);
      return PHASES.phaseGetCheckPrivilegesResult(privilegeToEntityIds);
   }

   private void submitCheckEntityPrivs(Multimap<String, String> privilegeToEntityIds) {
      Set<Map.Entry<String, Collection<String>>> entrySet = privilegeToEntityIds.asMap().entrySet();
      for (Map.Entry<String, Collection<String>> entry : entrySet) {
         String privilegeId = entry.getKey();
         Collection<String> entityIds = entry.getValue();
         logger.trace("Submitting check for privilege {0} on {1}...", privilegeId, entityIds);
         // Entity IDs are converted to URIs for the service. Later, the result URIs are converted
         // back with toVapiId and matched against the requirement's own ID string.
         Collection<URI> entityUris = IdUtils.vapiIdToUris(entityIds);
         HasPrivilegesActivity hasPrivsActivity = new HasPrivilegesActivity(entityUris, privilegeId);
         ListenableFuture<Map<URI, Boolean>> future = executor.submit(hasPrivsActivity);
         logger.trace("Submitted check for privilege {0} on {1}", privilegeId, entityIds);
         // The key is the prefix plus the privilege ID, e.g. "entitiesPrivCheck-P1". One future
         // exists per distinct privilege, so the keys do not collide.
         String futureKey = new StringBuilder(ENTITIES_PRIV_CHECK_FUTURE).append(privilegeId).toString();
         registerFuture(futureKey, future);
      }
   }

   /**
    * Collects the results of the submitted privilege checks and reports the missing entity privileges.
    */
   public Phase phaseGetCheckPrivilegesResult(Multimap<String, String> privilegeToEntityIds) {
      logger.trace("Get result of entity privilege check...");
      Collection<Pair<String, String>> entityPrivilegesMissing;
      try {
         entityPrivilegesMissing = getMissingEntityPrivileges(privilegeToEntityIds);
      } catch (ExecutionException e) {
         // A failure of any single privilege check ends the whole activity with this message; no
         // partial result is reported.
         return finishExecutionException(e, "Error getting result of entity-level privilege check");
      }
      logger.trace("Got result of entity privilege check - missing: {0}", entityPrivilegesMissing);
      OvfParamsResult result = new OvfParamsResult();
      reportEntityPrivsMissing(result, entityPrivilegesMissing);
      return finish(result);
   }

   private Set<Pair<String, String>> getMissingEntityPrivileges(Multimap<String, String> privilegeToEntityIds)
         throws ExecutionException {
      // This is a set of (privilege, entity ID) pairs, so lookups in reportEntityPrivsMissing
      // match by value.
      Set<Pair<String, String>> result = new HashSet<>();
      for (String privilegeId : privilegeToEntityIds.keySet()) {
         logger.trace("Processing entity-level privileges for {0}...", privilegeId);
         Collection<String> missingForEntityIds = new ArrayList<>();
         String futureKey = new StringBuilder(ENTITIES_PRIV_CHECK_FUTURE).append(privilegeId).toString();
         Map<URI, Boolean> forPriv = getFutureResult(futureKey);
         for (Map.Entry<URI, Boolean> entityResult : forPriv.entrySet()) {
            // Only an explicit FALSE counts as missing. An entity whose URI is absent from the
            // result map, or mapped to null, is not reported. Example: P1 results {e1→true,
            // e2→false} add only (P1,e2).
            if (Boolean.FALSE.equals(entityResult.getValue())) {
               String entityId = IdUtils.toVapiId(entityResult.getKey());
               result.add(Pair.of(privilegeId, entityId));
               missingForEntityIds.add(entityId);
            }
         }
         logger.trace("Processed privs for {0}, was missing for {1}", privilegeId, missingForEntityIds);
      }
      return result;
   }

   private void reportEntityPrivsMissing(OvfParamsResult result,
         Collection<Pair<String, String>> entityPrivilegesMissing) {
      // The loop runs over the original requirements rather than the missing set, so each missing
      // requirement can use its own parameter information. A requirement listed twice yields two
      // messages.
      for (PrivilegeRequirement privilegeRequirement : this.privilegeRequirements) {
         String privilegeId = privilegeRequirement.getPrivilegeId();
         String entityId = privilegeRequirement.getEntityId();
         Pair<String, String> pair = Pair.of(privilegeId, entityId);
         if (!entityPrivilegesMissing.contains(pair)) {
            continue;
         }
         OvfQueryError error;
         // A requirement tied to a parameter gets a parameter error naming that parameter. Any
         // other requirement gets a general pre-instantiate error with the
         // missing_privilege_entity key. Either way, only the localizable message is added to the
         // result.
         if (privilegeRequirement.isForParam()) {
            error = OvfParamError.missingPrivilegeForEntity(privilegeRequirement.getParam(), privilegeId, entityId);
         } else {
            error = new OvfPreInstantiateError(MessageKeys.missing_privilege_entity, privilegeId, entityId);
         }
         result.addUnauthorizedMessage(error.getLocalizableMessage());
      }
   }

}
