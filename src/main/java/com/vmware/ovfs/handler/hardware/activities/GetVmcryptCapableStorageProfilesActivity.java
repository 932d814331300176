/*
 * Finds which of a given set of storage policy profiles can encrypt VMs, as a phased asynchronous
 * activity whose result is a list of root profile IDs. It first asks SPBM for capability schemas
 * of the ENCRYPTION line of service and keeps the namespaces of those schemas backed by a VAIO
 * data service. It then lists the IDs of all data service policies. Each profile's sub-profile
 * capabilities are matched against those namespaces, and a profile that instead references data
 * service policies sends them into another retrieval round, keyed back to the root profiles that
 * led there. Rounds repeat until no references remain, and the matches gathered across all rounds
 * become the result.
 */
package com.vmware.ovfs.handler.hardware.activities;

import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.impl.pbm.profile.ProfileIdImpl;
import com.vmware.vim.binding.impl.pbm.profile.ResourceTypeImpl;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.VaioDataServiceInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmHandle;
import com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Instance fields carry state between phases: the namespaces and data service ID map are filled
 * once, and vmcyptProfileIds accumulates matches over every round until finish is called with it.
 */
@TransientActivity
public class GetVmcryptCapableStorageProfilesActivity extends
      SimpleActivity<List<ProfileId>> {

   private static final Logger logger = LoggerHelper.getLogger(GetVmcryptCapableStorageProfilesActivity.class);
   /**
    * Calls on this instance are used only to build the Phase returned as the next step, carrying
    * any arguments such as the sub-profile map; its own fields are never read.
    */
   private static final GetVmcryptCapableStorageProfilesActivity PHASES =
            Phases.of(GetVmcryptCapableStorageProfilesActivity.class);

   /**
    * Each future name is the key shared by registerFuture in a request method and getFutureResult
    * in the matching result phase, so the two must stay identical.
    */
   private static final String GET_VM_ENCRYPT_CAPABILITY_SCHEMA_NAMESPACE_FUTURE =
            "getVmEncryptCapabilitySchemaNamespaces";

   private static final String GET_DATA_SERVICE_STORAGE_POLICY_IDS_FUTURE =
            "getDataServiceStoragePolicyIds";
   private static final String GET_DATA_SERVICE_STORAGE_POLICY_PROFILES_FUTURE =
            "getDataServiceStoragePolicyProfiles";
   /**
    * Category passed to queryProfile so that only data service policies are listed, not ordinary
    * storage profiles.
    */
   private static final String DATA_SERVICE_PROFILE_CATEGORY = "DATA_SERVICE_POLICY";

   @Autowired
   private SpbmHandleFactory spbmHandleFactory;

   @Autowired
   private SpbmUtil spbmUtil;

   /**
    * Root profiles to inspect in the first round; a null or empty collection ends the activity at
    * once with an empty list.
    */
   private Collection<Profile> availableProfiles;
   /**
    * Keyed by profile unique ID; filled once and consulted every round to decide whether a
    * constraint property's ID names a data service policy worth following.
    */
   private Map<String, ProfileId> dataServiceStorageProfileIdMap =
            new HashMap<String, ProfileId>();
   /**
    * Namespaces of encryption-capable schemas; a capability whose namespace is in this list marks
    * its profile's roots as VMcrypt capable.
    */
   private List<String> vmcryptCapableNamespaces = new ArrayList<>();
   /**
    * Result accumulated across all rounds; several data service policies can lead to the same
    * root, and no de-duplication is done before finishing with it.
    */
   private List<ProfileId> vmcyptProfileIds = new ArrayList<>();

   public GetVmcryptCapableStorageProfilesActivity(Collection<Profile> availableProfiles) {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.availableProfiles = availableProfiles;
   }

   /**
    * Leaves availableProfiles null, so phaseBegin on such an instance finishes with an empty list.
    */
   public GetVmcryptCapableStorageProfilesActivity() {
   }

   // PHASE: begin
   public Phase phaseBegin() {
      // Skips every SPBM call when there is nothing to check, so the result is an empty list
      // rather than an error.
      if (CollectionUtils.isEmpty(availableProfiles)) {
         return finish(Collections.emptyList());
      }

      // Otherwise go ahead for VMcrypt capable namespace.
      return getVmEncryptCapabilitySchemaNameSpaces();
   }

   // PHASE: getVmEncryptCapabilitySchemaNameSpaces
   @SneakyThrows
   @SuppressWarnings("resource")
   private Phase getVmEncryptCapabilitySchemaNameSpaces() {
      try {
         // The borrowed handle is closed when this block exits, after the asynchronous request has
         // been issued and its future registered.
         try (SpbmHandle spbmHandle = spbmHandleFactory.borrowSpbmHandle()) {
            logger.trace("Requesting VMcrypt capability schema namespaces...");
            ProfileManager profileMgr = spbmUtil.getProfileManager(spbmHandle);
            BlockingFuture<CapabilityObjectSchema[]> getVmEncryptCapabilitySchemaNamespaceFuture =
                     new BlockingFuture<>();
            // Asks only for schemas of the ENCRYPTION line of service; the reply lands in the
            // future rather than being returned here.
            profileMgr.fetchCapabilitySchema(
                     null, new String[] { LineOfServiceInfo.LineOfServiceEnum.ENCRYPTION.name() },
                     getVmEncryptCapabilitySchemaNamespaceFuture);
            registerFuture(GET_VM_ENCRYPT_CAPABILITY_SCHEMA_NAMESPACE_FUTURE,
                     getVmEncryptCapabilitySchemaNamespaceFuture);
            return PHASES.phaseGetVmEncryptCapabilitySchemaNamespacesResult();
         }
      } catch (Exception ex) {
         logger.error(ex, "Error getting capability schemas");
         // Any failure while borrowing the handle or issuing the request ends the activity with
         // that exception instead of moving to the result phase.
         return finish(ex);
      }
   }

   // PHASE: getVmEncryptCapabilitySchemaNamespacesResult
   public Phase phaseGetVmEncryptCapabilitySchemaNamespacesResult() {
      CapabilityObjectSchema[] encryptionLos = null;
      try {
         // A failure reported by SPBM surfaces as ExecutionException and ends the activity through
         // finishExecutionException.
         encryptionLos = getFutureResult(GET_VM_ENCRYPT_CAPABILITY_SCHEMA_NAMESPACE_FUTURE);
      } catch (ExecutionException e) {
         logger.error(e.getCause(), "Error getting VMcrypt capability schema namespaces");
         return finishExecutionException(e);
      }

      if (ArrayUtils.isNotEmpty(encryptionLos)) {
         for (CapabilityObjectSchema schema : encryptionLos) {
            LineOfServiceInfo losInfo = schema.getLineOfService();
            // Only schemas whose line of service is a VAIO data service and which carry namespace
            // info contribute a namespace; all others are ignored.
            if (losInfo instanceof VaioDataServiceInfo) {
               CapabilityObjectSchema.NamespaceInfo namespaceInfo = schema.getNamespaceInfo();
               if (namespaceInfo != null) {
                  vmcryptCapableNamespaces.add(namespaceInfo.getNamespace());
               }
            }
         }
      }

      // With no encryption namespace, no profile can match, so the data service lookup is skipped
      // and the result is empty.
      if (vmcryptCapableNamespaces.isEmpty()) {
         logger.debug("No VMcrypt capable schema namespaces available.");
         return finish(Collections.emptyList());
      }

      logger.debug("VMcrypt capable schema name space: {0}", vmcryptCapableNamespaces);

      // Otherwise go check for Data Service profiles.
      return getDataServiceStorageProfileIds();
   }

   // PHASE: getDataServiceStorageProfileIds()
   @SneakyThrows
   @SuppressWarnings("resource")
   private Phase getDataServiceStorageProfileIds() {
      // Unlike the schema request, failures here are not caught and logged; @SneakyThrows lets
      // checked exceptions from borrowing or closing the handle propagate undeclared.
      try (SpbmHandle spbmHandle = spbmHandleFactory.borrowSpbmHandle()) {
         logger.trace("Requesting data service storage profile IDs...");
         ProfileManager profileMgr = spbmUtil.getProfileManager(spbmHandle);
         // Restricts the query to storage resources in the data service category, so the future
         // yields only data service policy IDs.
         ResourceType resourceType = new ResourceTypeImpl(ResourceTypeEnum.STORAGE.name());
         BlockingFuture<ProfileId[]> getDataserviceStorageProfileIdsFuture = new BlockingFuture<>();
         profileMgr.queryProfile(resourceType, DATA_SERVICE_PROFILE_CATEGORY,
                  getDataserviceStorageProfileIdsFuture);
         registerFuture(GET_DATA_SERVICE_STORAGE_POLICY_IDS_FUTURE, getDataserviceStorageProfileIdsFuture);
         return PHASES.phaseGetDataServiceStorageProfileIdsResult();
      }
   }

   // PHASE: getDataServiceStorageProfileIdsResult
   public Phase phaseGetDataServiceStorageProfileIdsResult() {
      ProfileId[] dsStorageProfileIds = null;
      try {
         dsStorageProfileIds = getFutureResult(GET_DATA_SERVICE_STORAGE_POLICY_IDS_FUTURE);
      } catch (ExecutionException e) {
         logger.error(e.getCause(), "Error getting data service storage profile IDs");
         return finishExecutionException(e);
      }

      // An empty or null reply leaves the map empty, so only direct namespace matches in the given
      // profiles can count and no further rounds start.
      if (!ArrayUtils.isEmpty(dsStorageProfileIds)) {
         logger.debug("Data service storage profile IDs: {0}", Arrays.asList(dsStorageProfileIds));
         for (ProfileId profileId : dsStorageProfileIds) {
            dataServiceStorageProfileIdMap.put(profileId.getUniqueId(), profileId);
         }
      } else {
         logger.debug("No data service storage profiles available.");
      }

      // A null sub-to-root map marks the first round, where each available profile is treated as
      // its own root.
      return checkStorageProfiles(availableProfiles, dataServiceStorageProfileIdMap, null);
   }

   /**
    * Runs one round of matching, adds its matches to the shared result, and either starts another
    * retrieval round for referenced data service policies or finishes with everything gathered so
    * far.
    */
   private Phase checkStorageProfiles(Collection<Profile> profiles,
         Map<String, ProfileId> dataServiceStorageProfileIdMap,
         Map<String, List<ProfileId>> subProfileToRootProfileIdMap) {
      StorageProfileData processStorageProfileData = processStorageProfiles(profiles,
               dataServiceStorageProfileIdMap, vmcryptCapableNamespaces, subProfileToRootProfileIdMap);
      List<ProfileId> vmCryptCapableProfileIds = processStorageProfileData.getVmcryptStorageProfiles();
      Map<String, List<ProfileId>> nextSubProfileToRootProfileIdMap =
               processStorageProfileData.getDsSubProfileToRootProfileIdMap();

      if (CollectionUtils.isNotEmpty(vmCryptCapableProfileIds)) {
         vmcyptProfileIds.addAll(vmCryptCapableProfileIds);
      }

      // A non-empty map means some profiles referenced data service policies without matching
      // directly, so those policies are fetched and checked next.
      if (nextSubProfileToRootProfileIdMap != null && nextSubProfileToRootProfileIdMap.size() > 0) {
         // Round more to check for data service profiles.
         return getDataServiceStorageProfiles(nextSubProfileToRootProfileIdMap);
      }

      //done with all the checks and now finish the activity.
      return finish(vmcyptProfileIds);
   }

   /**
    * For each capability-based profile with sub-profile constraints, a capability in a target
    * namespace adds the profile's roots to the match list; otherwise each constraint's property ID
    * that names a known data service policy is collected. Unmatched profiles then map every
    * collected policy ID to their roots for the next round. For example, root A referencing policy
    * ds1 yields the map {ds1: [A]}, and if ds1 later matches, A is reported.
    */
   private StorageProfileData processStorageProfiles(Collection<Profile> profiles,
            Map<String, ProfileId> dataServiceStorageProfileIdMap,
            List<String> targetVmcryptNamespaces,
            Map<String, List<ProfileId>> currentProfileToRootProfileIdMap) {

      // add the vmcrypt capable profile ids to this list.
      List<ProfileId> vmCryptCapableProfileIds = new ArrayList<>();
      // add sub-profiles of data service profiles to the list and associate them with
      // root data service profile. Then use the next round of profile retrieval to check
      // if any of the sub profiles of these profiles has VMcrypt capability.
      Map<String, List<ProfileId>> subProfileToRootProfileIdMap = new HashMap<>();
      // Reused for each profile and cleared at the top of the loop, so references from one profile
      // never leak into another.
      List<ProfileId> subDataServiceProfiles = new ArrayList<>();

      // Empty input produces an empty result with an empty map, which ends the rounds in
      // checkStorageProfiles.
      if (CollectionUtils.isEmpty(profiles)
               || CollectionUtils.isEmpty(targetVmcryptNamespaces)) {
         return new StorageProfileData(vmCryptCapableProfileIds, subProfileToRootProfileIdMap);
      }

      for (Profile profile : profiles) {
         boolean vmencryptMatched = false;
         subDataServiceProfiles.clear();

         if (profile instanceof CapabilityBasedProfile) {
            // only capability based profiles with SubProfileCapabilityConstraints
            // are inspected.
            CapabilityBasedProfile cbProfile = (CapabilityBasedProfile) profile;
            CapabilityConstraints constraints = cbProfile.getConstraints();

            if (constraints instanceof SubProfileCapabilityConstraints) {
               SubProfileCapabilityConstraints spcConstraints =
                        (SubProfileCapabilityConstraints) constraints;
               SubProfileCapabilityConstraints.SubProfile[] subProfiles =
                        spcConstraints.getSubProfiles();

               // Once a capability has matched, the remaining sub-profiles of this profile are
               // skipped, because its roots are already recorded.
               for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles) {
                  if (vmencryptMatched) {
                     // matched vmcrypt profile id was already added below.
                     break;
                  }

                  CapabilityInstance[] capInstances = subProfile.getCapability();
                  for (CapabilityInstance capInstance : capInstances) {
                     String capabilityNamespace = capInstance.getId().getNamespace();

                     // A namespace hit takes priority over any data service references already
                     // gathered for this profile.
                     if (targetVmcryptNamespaces.contains(capabilityNamespace)) {
                        logger.debug("VMcrypt profile {0} found with namespace: {1}",
                           profile.getProfileId().getUniqueId(), capabilityNamespace);
                        // In later rounds this resolves a data service policy back to the root
                        // profiles that referenced it, so the result always lists roots, not
                        // intermediate policies.
                        List<ProfileId> rootProfileIds =
                              findRootProfileIds(currentProfileToRootProfileIdMap, profile.getProfileId());
                        vmCryptCapableProfileIds.addAll(rootProfileIds);
                        vmencryptMatched = true;
                        break;
                     } else {
                        // this capabilityObject has data service constraints. The actual data
                        // service objects are under one of the Constraints.
                        ConstraintInstance[] constraintInstances = capInstance.getConstraint();
                        for (ConstraintInstance constraintInstance : constraintInstances) {
                           //if this data service object is referenced by any sub-profiles
                           //of the data service category, then add the data service profile
                           // to the sub-profile list.
                           PropertyInstance[] properties = constraintInstance.getPropertyInstance();
                           // With assertions disabled this check is skipped, and only the first
                           // property's ID is used as the data service object ID.
                           assert (properties.length == 1);
                           String dsObjectId = properties[0].getId();

                           // Property IDs that are not data service policy IDs are ignored, so
                           // only known policies are followed into the next round.
                           if (dataServiceStorageProfileIdMap.containsKey(dsObjectId)) {
                              subDataServiceProfiles.add(dataServiceStorageProfileIdMap.get(dsObjectId));
                           }
                        }
                     }
                  }
               }
            }
         }

         // Data service references are followed only when the profile did not match directly; a
         // matched profile's references are discarded.
         if (!vmencryptMatched) {
            for (ProfileId profileId : subDataServiceProfiles) {
               // A policy referenced by several profiles gets the roots of all of them, merged
               // into one list under its unique ID.
               List<ProfileId> currentRootProfileIds =
                        findRootProfileIds(currentProfileToRootProfileIdMap, profile.getProfileId());
               // several root profiles may reference the same data service profile
               subProfileToRootProfileIdMap.computeIfAbsent(profileId.getUniqueId(), k -> new ArrayList<>())
                        .addAll(currentRootProfileIds);
            }
         }
      }

      return new StorageProfileData(vmCryptCapableProfileIds, subProfileToRootProfileIdMap);
   }

   /**
    * Returns the root IDs recorded for the profile in the previous round, or a single-element list
    * with the profile itself when the map is null or empty (first round) or lacks its ID, the last
    * case also logging a warning.
    */
   private List<ProfileId> findRootProfileIds(Map<String, List<ProfileId>> currentProfileToRootProfileIdMap,
            ProfileId profileId) {
      // if the currentProfileToRootProfileIdMap is null, then this is the first
      // round to check for the root datastorage profile, and the current profile
      // is already the root data service profile. However if the
      // currentProfileToRootProfileIdMap is not null, then it has to contains
      // the current profile Id because we only add data service profiles which
      // reference one of the profile to the list whose corresponding root
      // data service profile should be in this map.
      if (currentProfileToRootProfileIdMap != null
               && currentProfileToRootProfileIdMap.size() > 0) {

         String uniqueId = profileId.getUniqueId();
         if (currentProfileToRootProfileIdMap.containsKey(uniqueId)) {
            return currentProfileToRootProfileIdMap.get(uniqueId);
         } else {
            logger.warn("Current profile id {0} doesn't exist in the sub-root ID map.", uniqueId);
         }
      }

      return Collections.singletonList(profileId);
   }

   /**
    * Starts one retrieval round: the map's keys become bare profile IDs holding only the unique
    * ID, their full content is requested, and the map is passed to the result phase so that
    * matches can be traced back to roots.
    */
   @SneakyThrows
   @SuppressWarnings("resource")
   private Phase getDataServiceStorageProfiles(Map<String, List<ProfileId>> subProfileToRootProfileIdMap) {
      // add each round of profileIds to a list and start the next round until
      // it's empty
      List<ProfileId> subProfileIdList = new ArrayList<ProfileId>(subProfileToRootProfileIdMap.size());
      // Iteration follows the HashMap's key order, so the request order of the IDs is not fixed.
      for (String uniqueId : subProfileToRootProfileIdMap.keySet()) {
         ProfileId profileId = new ProfileIdImpl();
         profileId.setUniqueId(uniqueId);
         subProfileIdList.add(profileId);
      }

      try (SpbmHandle spbmHandle = spbmHandleFactory.borrowSpbmHandle()) {
         logger.trace("Requesting data service profile data for {0}...",
                  subProfileToRootProfileIdMap.keySet());
         ProfileManager profileMgr = spbmUtil.getProfileManager(spbmHandle);
         BlockingFuture<Profile[]> getDataServiceStorageProfileFuture = new BlockingFuture<>();
         // The fetched profiles come back through the future, and the handle closes once the
         // request is registered.
         profileMgr.retrieveContent(subProfileIdList.toArray(new ProfileId[subProfileIdList.size()]),
                  getDataServiceStorageProfileFuture);
         registerFuture(GET_DATA_SERVICE_STORAGE_POLICY_PROFILES_FUTURE,
                  getDataServiceStorageProfileFuture);
         logger.trace("Requested data service profile data for {0}", subProfileToRootProfileIdMap.keySet());
         return PHASES.phaseGetDataServiceStorageProfilesResult(subProfileToRootProfileIdMap);
      }
   }

   // PHASE: getDataServiceStorageProfilesResult
   public Phase phaseGetDataServiceStorageProfilesResult(
            Map<String, List<ProfileId>> subProfileToRootProfileIdMap) {
      // Failures from SPBM end the activity here, discarding matches already collected in earlier
      // rounds.
      Profile[] dataServicePolicyProfilesArray = null;
      try {
         dataServicePolicyProfilesArray =
               getFutureResult(GET_DATA_SERVICE_STORAGE_POLICY_PROFILES_FUTURE);
      } catch (ExecutionException e) {
         logger.error(e.getCause(), "Error from SPBM in getting available storage profiles");
         return finishExecutionException(e);
      }

      // The fetched data service policies become the profile set for the next round, checked with
      // the same namespaces and data service ID map as the first round.
      Collection<Profile> dataServiceSubProfiles =
               Arrays.asList(dataServicePolicyProfilesArray);
      return checkStorageProfiles(dataServiceSubProfiles, dataServiceStorageProfileIdMap,
               subProfileToRootProfileIdMap);
   }

   /**
    * Pairs one round's direct matches, as root IDs, with the data service policies to fetch next
    * and the roots each one leads back to.
    */
   private static class StorageProfileData {

      private List<ProfileId> vmcryptStorageProfiles;
      private Map<String, List<ProfileId>> dsSubProfileToRootProfileIdMap;

      public StorageProfileData(List<ProfileId> vmcryptStorageProfiles,
               Map<String, List<ProfileId>> dsSubProfileToRootProfileIdMap) {
         this.vmcryptStorageProfiles = vmcryptStorageProfiles;
         this.dsSubProfileToRootProfileIdMap = dsSubProfileToRootProfileIdMap;
      }

      public List<ProfileId> getVmcryptStorageProfiles() {
         return vmcryptStorageProfiles;
      }

      public Map<String, List<ProfileId>> getDsSubProfileToRootProfileIdMap() {
         return dsSubProfileToRootProfileIdMap;
      }

      /**
       * Builds a debug string listing each match ID and each policy-to-root pair, e.g.
       * "vmcrypt-storage-profiles: {A, }, ds-sub-root-storage-profile-map: {{ds-profile-id: ds1,
       * root-profile-id: A}, }", printing null for an absent part.
       */
      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append("vmcrypt-storage-profiles: ");
         if (vmcryptStorageProfiles != null) {
            sb.append("{");
            for (ProfileId id : vmcryptStorageProfiles) {
               sb.append(id.getUniqueId()).append(", ");
            }
            sb.append("}, ");
         } else {
            sb.append("null, ");
         }

         sb.append("ds-sub-root-storage-profile-map: ");
         if (dsSubProfileToRootProfileIdMap != null) {
            sb.append("{");
            for (String id : dsSubProfileToRootProfileIdMap.keySet()) {
               for (ProfileId rootId : dsSubProfileToRootProfileIdMap.get(id)) {
                  sb.append("{ds-profile-id: ").append(id).append(", ");
                  sb.append("root-profile-id: ")
                     .append(rootId.getUniqueId())
                     .append("}, ");
               }
            }
            sb.append("}");
         } else {
            sb.append("null");
         }
         return sb.toString();
      }
   }
}
