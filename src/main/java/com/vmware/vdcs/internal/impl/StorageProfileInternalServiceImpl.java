/*
 * Creates, lists, looks up, deletes and assigns SPBM storage profiles that are backed by vSphere
 * tags. Each profile name maps to a category named after it and a tag inside that category, and
 * the profile's rule matches that tag. Setup builds category, then tag, then profile, attaches the
 * tag to the requested datastores and then checks the result. Each building step first looks for
 * an existing object, so repeating a setup reuses what is there. Every operation borrows its own
 * SPBM, VC or inventory-service handle and closes it with try-with-resources. Results and errors
 * go back through the AsyncContext, and init must run before any profile-manager call.
 */
package com.vmware.vdcs.internal.impl;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.util.VimUtil;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vdcs.storageprofile.StorageProfileInternalServiceProvider;
import com.vmware.vdcs.storageprofile.StorageProfileInternalServiceTypes.DeletionResult;
import com.vmware.vdcs.storageprofile.StorageProfileInternalServiceTypes.StorageProfileDatastores;
import com.vmware.vdcs.storageprofile.StorageProfileInternalServiceTypes.StorageProfileSpec;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.tagging.Category;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;
import com.vmware.vim.binding.impl.pbm.capability.CapabilityInstanceImpl;
import com.vmware.vim.binding.impl.pbm.capability.CapabilityMetadataImpl;
import com.vmware.vim.binding.impl.pbm.capability.ConstraintInstanceImpl;
import com.vmware.vim.binding.impl.pbm.capability.PropertyInstanceImpl;
import com.vmware.vim.binding.impl.pbm.capability.types.DiscreteSetImpl;
import com.vmware.vim.binding.impl.pbm.profile.CapabilityBasedProfileCreateSpecImpl;
import com.vmware.vim.binding.impl.pbm.profile.ResourceTypeImpl;
import com.vmware.vim.binding.impl.pbm.profile.SubProfileCapabilityConstraintsImpl;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ProfileOperationOutcome;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmHandle;
import com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmUtil;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class StorageProfileInternalServiceImpl implements
      StorageProfileInternalServiceProvider {
   /**
    * Shared by all instances; used for debug, info, warn and error traces of each step.
    */
   private static Logger LOG = LoggerHelper
         .getLogger(StorageProfileInternalServiceImpl.class.getName());

   /**
    * Source of VC handles, used here for inventory lookups, managed-object reads and datastore
    * names.
    */
   @Autowired
   private VcVimHandleFactory vimFactory;

   /**
    * Source of SPBM handles; each handle is borrowed for one operation and closed by
    * try-with-resources.
    */
   @Autowired
   private SpbmHandleFactory spbmHandleFactory;

   @Autowired
   private SpbmUtil spbmUtil;

   /**
    * Used only to read the VC server GUID that IdUtils needs to build hub URIs.
    */
   @Autowired
   private VimUtil vimUtil;

   /**
    * Pool of inventory-service clients through which all tag and category work runs; each use
    * borrows one and returns it on close.
    */
   @Autowired
   @Qualifier("invsvcClientPooledAutoCloseFactory")
   PooledAutoCloseFactory<ProviderClient> invsvcFactory;

   /**
    * WSDL type name of ProfileManager, filled in by init; stays null until then, so every
    * profile-manager moref built before init carries a null type.
    */
   private String PROFILE_MANAGER_MOREF_TYPE;
   /**
    * Paired with the cached type to build the moref of the SPBM profile manager stub.
    */
   private static final String PROFILE_MANAGER_MOREF_VALUE = "ProfileManager";
   /**
    * Namespace of the capability id in tag-based profile specs; the id itself is the category
    * name.
    */
   private static final String TAG_NAMESPACE = "http://www.vmware.com/storage/tag";

   /**
    * Fails as a whole on the first bad entry, but profiles set up for earlier entries stay in
    * place because nothing is rolled back.
    */
   public void create(
         Map<String, StorageProfileDatastores> profileSetupSpec,
         AsyncContext<Void> asyncContext) {
      LOG.debug("setting up storage profiles with spec {0}", profileSetupSpec);
      try {
         // Walks the whole inventory once; the same set is reused for every profile in the spec.
         final Collection<ManagedObjectReference> datastoreMoRefs = getDatastores();

         for (Map.Entry<String, StorageProfileDatastores> entry: profileSetupSpec.entrySet()) {
            // Throws IllegalArgumentException on a blank key, which the catch below passes to the
            // async context.
            final ProfileName profile = new ProfileName(entry.getKey());

            // Keys are case-insensitive, so a requested name "DS1" finds a datastore named "ds1".
            final Map<NCSString, ManagedObjectReference> nameToMoref = byName(datastoreMoRefs);
            final Collection<String> datastoreNames = entry.getValue().getDatastoreNames();
            // Presized to the requested count; a duplicate requested name adds the same moref
            // twice, and verify then sees a size mismatch.
            final Collection<ManagedObjectReference> profileDsMoRefs = new ArrayList<ManagedObjectReference>(datastoreNames.size());
            final Collection<String> missingNames = new ArrayList<String>();

            for (String dsName: datastoreNames) {
               final NCSString ncsName = new NCSString(dsName);
               final ManagedObjectReference dsMoref = nameToMoref.get(ncsName);

               if (dsMoref != null) {
                  profileDsMoRefs.add(dsMoref);
               } else {
                  missingNames.add(dsName);
               }
            }

            // All missing names are gathered first so one error lists them together; the known
            // names print as "value (lowercase)".
            if (missingNames.size() > 0) {
               throw new RuntimeException("Unable to find datastores with names " + missingNames + " among " + nameToMoref.keySet());
            }

            // Setup must come before verify, which reads back the category, tag, profile and
            // tagged datastores just created.
            setupTagBasedProfile(profile, profileDsMoRefs);
            verify(profile, profileDsMoRefs);
         }
         LOG.info(
               "setupStorageProfiles: successfully setup test profiles with input spec: {0}",
               profileSetupSpec);
         // Reached only after every entry has been set up and verified.
         asyncContext.setResult(null);

      } catch (Exception e) {
         LOG.error(e, "Exception while setting up storage profile");
         setError(asyncContext, e);
      }
   }

   /**
    * Lists profiles and the corresponding datastores that host them
    *
    * @param asyncContext
    */
   @Override
   @SneakyThrows
   public void
         listDatastores(
               AsyncContext<Map<String, StorageProfileDatastores>> asyncContext) {
      // Keyed by profile name; a later profile with the same name replaces an earlier entry.
      final Map<String, StorageProfileDatastores> result = new HashMap<>();

      // Both handles are closed when the block exits, whatever the outcome; the VC handle is
      // passed on for reading datastore and pod names.
      try (SpbmHandle spbmHandle = spbmHandleFactory.borrowSpbmHandle();
            VcVimHandle vcHandle = vimFactory.borrow()) {
         final Profile[] profiles = getProfiles(spbmHandle);

         if (profiles != null) {
            for (Profile profile : profiles) {
               // A failing profile is logged and left out of the map, so the call can still
               // succeed with only part of the profiles.
               try {
                  final StorageProfileDatastores datastores = getDatastoresFor(spbmHandle, vcHandle, profile);

                  result.put(profile.getName(), datastores);
               } catch (Exception e) {
                  // continue with the next profile
                  LOG.error(e, "Exception while querying profile " + profile.getName());
               }
            }
         }

         asyncContext.setResult(result);
      } catch (Exception e) {
         LOG.error(e, "Exception querying datastores for profiles");
         setError(asyncContext, e);
      }
   }

   /**
    * Maps the profile's matching placement hubs to display names, one per hub, in the order SPBM
    * returns them.
    */
   private StorageProfileDatastores getDatastoresFor(final SpbmHandle spbmHandle,
         final VcVimHandle vcHandle, final Profile profile) throws PBMFault {
      final String vcServerGuid = vimUtil.getVcServerGuid();
      final String profileName = profile.getName();

      final StorageProfileDatastores result = new StorageProfileDatastores();
      final List<String> datastoreNames;

      LOG.debug("Querying for datastores for {0}...", profileName);

      final PlacementSolver placementSolver = spbmUtil.getPlacementSolver(spbmHandle);
      final ProfileId profileId = profile.getProfileId();
      // A null first argument leaves the set of hubs to search unrestricted by the caller.
      final PlacementHub[] placementHubs = placementSolver.queryMatchingHub(null,
            profileId);

      // No hubs gives an empty list rather than a null one, so callers can iterate the result
      // directly.
      if (placementHubs == null) {
         LOG.warn("No placementHubs found for profile {0}", profileName);
         datastoreNames = Collections.emptyList();

         result.setDatastoreNames(datastoreNames);

         return result;
      }

      datastoreNames = new ArrayList<String>(placementHubs.length);

      for (PlacementHub hub : placementHubs) {
         final String hubType = hub.getHubType();
         // The hub's type and id plus the VC GUID form an inventory URI, which is turned into a
         // moref for the managed-object lookup.
         final URI uri = IdUtils.getUri(hubType, hub.getHubId(), vcServerGuid);
         final ManagedObjectReference moref = IdUtils.getMoRef(uri);

         final String name;
         final String dsType = VdcsUtil.getWsdlName(Datastore.class);
         final String podType = VdcsUtil.getWsdlName(StoragePod.class);

         // Hub types are compared with the WSDL names of Datastore and StoragePod; only these two
         // are read from VC.
         if (dsType.equals(hubType)) {
            final Datastore datastore = vcHandle.getManagedObject(
                  Datastore.class, moref);
            name = datastore.getName();
         } else if (podType.equals(hubType)) {
            final StoragePod storagePod = vcHandle.getManagedObject(
                  StoragePod.class, moref);
            name = storagePod.getName();
         } else {
            // Other hub types still get an entry, as a text naming the type and hub id, so the
            // list keeps one item per hub.
            name = "Unexpected type " + hubType + " for " + hub.getHubId();
         }

         datastoreNames.add(name);
      }

      LOG.debug("Queried for datastores for {0}, got {1}", profileName,
            datastoreNames);
      result.setDatastoreNames(datastoreNames);

      return result;
   }

   /**
    * Returns id and name of every storage profile; an empty inventory gives an empty list.
    */
   @Override
   @SneakyThrows
   public void
         list(AsyncContext<List<StorageProfileSpec>> asyncContext) {
      List<StorageProfileSpec> profileSpecs = new ArrayList<StorageProfileSpec>();

      try (SpbmHandle spbmHandle = spbmHandleFactory.borrowSpbmHandle();
            VcVimHandle vcHandle = vimFactory.borrow()) {
         // getProfiles returns an empty array, not null, when SPBM reports no profile ids.
         final Profile[] profiles = getProfiles(spbmHandle);

         if (profiles != null) {
            for (Profile profile : profiles) {
               final StorageProfileSpec spec = asSpec(profile);

               profileSpecs.add(spec);
            }
         }

         LOG.info("listProfiles: returning profiles {0}", profileSpecs);
         asyncContext.setResult(profileSpecs);
      } catch (Exception e) {
         setError(asyncContext, e);
      }
   }

   /**
    * Copies only the unique id and name; other profile content is not carried over.
    */
   private StorageProfileSpec asSpec(final Profile profile) {
      final StorageProfileSpec spec = new StorageProfileSpec();

      spec.setId(profile.getProfileId().getUniqueId());
      spec.setName(profile.getName());

      return spec;
   }

   /**
    * Resolves a profile name to its SPBM unique id, matched case-insensitively.
    */
   @Override
   public void get(String profileName,
         AsyncContext<String> asyncContext) {
      try  {
         ProfileId profileId = findProfile(profileName);
         if (profileId == null) {
            // Thrown inside the try so it reaches the async context through setError like any
            // other failure.
            throw VapiErrorBuilder.build(NotFound.class,
                  MessageKeys.object_not_found, profileName);
         }
         LOG.info(
               "getProfile: returning profile id {0} for profile {1}",
               profileId.getUniqueId(), profileName);
         asyncContext.setResult(profileId.getUniqueId());
      } catch (Exception e) {
         setError(asyncContext, e);
      }
   }

   /**
    * Deletes each named profile and, when that works, its category; one result is returned per
    * distinct name.
    */
   @Override
   public void
         delete(List<String> storageProfileNames,
               AsyncContext<List<DeletionResult>> asyncContext) {
      try {
         // The set drops exact duplicates, so "Gold" listed twice is deleted once, while "gold"
         // and "Gold" stay as two entries.
         final Set<ProfileName> profiles = new HashSet<ProfileName>();

         for (String profileName : storageProfileNames) {
            // A blank name throws here, before any deletion has started.
            profiles.add(new ProfileName(profileName));
         }

         // Results follow the set's iteration order, not the order of the input list.
         final List<DeletionResult> deletionResults = new ArrayList<DeletionResult>(
               profiles.size());

         for (ProfileName profile : profiles) {
            // An exception from category deletion escapes destroyProfile, so the whole call fails
            // and results gathered so far are not returned.
            final DeletionResult deletionResult = destroyProfile(profile);

            deletionResults.add(deletionResult);
         }

         asyncContext.setResult(deletionResults);
      } catch (Exception e) {
         setError(asyncContext, e);
      }
   }

   /**
    * Wraps a non-blank profile name and derives the tag objects that belong to it; equality is
    * case-sensitive on the raw name.
    */
   private static class ProfileName {
      private final String name;

      public ProfileName(String name) {
         if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("name cannot be blank");
         }
         this.name = name;
      }

      public String getName() {
         return name;
      }

      /**
       * "Gold" becomes "GoldCategory".
       */
      public String getCategoryName() {
         // name a category after the profile
         return String.format("%sCategory", name);
      }

      /**
       * "Gold" becomes "GoldTag", a name separate from the category name.
       */
      public String getTagName() {
         // name a tag after the profile
         return String.format("%sTag", name);
      }

      /**
       * "Gold" gives "description for GoldCategory".
       */
      public String getCategoryDescription() {
         return String.format("description for %s", getCategoryName());
      }


      /**
       * "Gold" gives "description for GoldTag".
       */
      public String getTagDescription() {
         return String.format("description for %s", getTagName());
      }

      /**
       * Uses only the name, consistent with equals, so HashSet de-duplication in delete works on
       * exact names.
       */
      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((name == null) ? 0 : name.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (obj == null) {
            return false;
         }
         if (getClass() != obj.getClass()) {
            return false;
         }

         // Compared with String.equals, so names differing only in case are distinct here.
         ProfileName other = (ProfileName) obj;
         if (name == null) {
            if (other.name != null) {
               return false;
            }
         } else if (!name.equals(other.name)) {
            return false;
         }

         return true;
      }

      @Override
      public String toString() {
         return "ProfileNameBuilder [profileName=" + name + "]";
      }
   }

   /**
    * Must run before getProfiles, deleteProfile or createTagBasedStorageProfile, since each builds
    * the profile-manager moref from this field.
    */
   public void init() {
      // cache the value
      PROFILE_MANAGER_MOREF_TYPE =
            VmodlTypeMap.Factory.getTypeMap()
                  .getVmodlType(ProfileManager.class).getWsdlName();
   }

   /**
    * The category is removed only when the profile delete reports success, which includes the case
    * where no such profile existed.
    */
   private DeletionResult destroyProfile(final ProfileName profile) {
      final DeletionResult deletionResult = deleteProfile(profile.getName());

      if (deletionResult.getSuccess()) {
         deleteTagCategory(profile.getCategoryName());
      }
      return deletionResult;
   }

   /**
    * AsyncContext.setError takes a RuntimeException here, so unchecked exceptions pass through as
    * they are and checked ones are wrapped with the original as cause.
    */
   private void setError(AsyncContext<?> asyncContext, Exception e) {
      if (e instanceof RuntimeException) {
         asyncContext.setError((RuntimeException) e);
      } else {
         asyncContext.setError(new RuntimeException(e));
      }
   }

   /**
    * Order-insensitive comparison of two moref collections.
    */
   private boolean areEqual(final Collection<ManagedObjectReference> left,
         final Collection<ManagedObjectReference> right) {
      // Sizes are compared on the raw collections, so a collection holding a duplicate entry never
      // equals one without it, even if their sets match.
      if (left.size() != right.size()) {
         return false;
      }

      final Set<ManagedObjectReference> leftSet = new HashSet<ManagedObjectReference>(left);
      final Set<ManagedObjectReference> rightSet = new HashSet<ManagedObjectReference>(right);

      return leftSet.equals(rightSet);

   }

   /**
    * Runs the existence checks before the datastore check, so a missing category, tag or profile
    * is reported first.
    */
   private void
         verify(final ProfileName profile,
               final Collection<ManagedObjectReference> expectedDsMoRefs)
               throws Exception {
      verifyProfile(profile);
      verifyProfileDatastore(profile, expectedDsMoRefs);
   }

   /**
    * Each lookup borrows its own handle or client; the first missing object ends the check with a
    * RuntimeException.
    */
   private void verifyProfile(final ProfileName profile) throws Exception {
      // check category exist
      final ManagedObjectReference catMoRef = findCategory(profile.getCategoryName());
      if (catMoRef == null) {
         throw new RuntimeException("no category found with name "
               + profile.getCategoryName());
      }

      // check tag exist
      final ManagedObjectReference tagMoRef = findTag(catMoRef, profile.getTagName());
      if (tagMoRef == null) {
         throw new RuntimeException("no tag found with name "
               + profile.getTagName());
      }

      // check profile exist
      final ProfileId profileId = findProfile(profile.getName());
      if (profileId == null) {
         throw new RuntimeException("no profile found with name "
               + profile.getName());
      }
   }

   private void
         verifyProfileDatastore(final ProfileName profile,
               final Collection<ManagedObjectReference> expectedDsMoRefs)
               throws Exception {
      // check profile is associated with datastore provided
      final Collection<ManagedObjectReference> dsMoRefs = getDatastoresByTag(profile.getTagName());
      LOG.debug("got datastores {0} for tag {1}", dsMoRefs, profile.getTagName());

      if (!areEqual(dsMoRefs, expectedDsMoRefs)) {
         LOG.error("assigned datastores and expected datastores for tag {0} do not match. assigned = {1}, expected={2}",
               profile.getTagName(),
               dsMoRefs, expectedDsMoRefs);

         throw new RuntimeException(
               "assigned datastore morefs and expected don't match - "
                     + dsMoRefs + " vs expected " + expectedDsMoRefs);
      }
   }

   /**
    * Order matters: the tag needs the category moref, and the profile's rule names both the
    * category and the tag.
    */
   private void setupTagBasedProfile(
         final ProfileName profile,
         final Collection<ManagedObjectReference> dsMoRefs) throws Exception {
      final ManagedObjectReference catMoRef = createTagCategory(
            profile.getCategoryName(), profile.getCategoryDescription());
      LOG.info("created category {0}. moref={1}", profile.getCategoryName(),
            catMoRef);

      final ManagedObjectReference tagMoRef = createTag(profile.getTagName(),
            profile.getTagDescription(), catMoRef);
      LOG.info("created tag {0}. moref={1}, category moref={2}",
            profile.getTagName(), tagMoRef, catMoRef);

      final ProfileId profileId = createTagBasedStorageProfile(
            profile.getCategoryName(), profile.getTagName(), profile.getName());
      LOG.info(
            "created profile {0}. profileId={1}, tag={2}, category={3}",
            profile.getName(),
            ToStringBuilder.reflectionToString(profileId),
            profile.getTagName(), profile.getCategoryName());

      // Attaching comes last, after the profile exists.
      assignTagsToDatastore(tagMoRef, dsMoRefs);
   }

   /**
    * Returns the moref of an existing category matched case-insensitively, or creates one; any
    * failure leaves as a RuntimeException.
    */
   @SneakyThrows
   private ManagedObjectReference createTagCategory(final String name,
         final String description) {
      LOG.debug("creating tag category with name {0}", name);

      try (final PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledAutoClose =
            invsvcFactory.getAutoCloseable()) {
         final Client client = pooledAutoClose.getClient();
         // Looking up first makes repeated setup calls reuse the category instead of failing.
         ManagedObjectReference category = findCategory(client, name);

         if (category != null) {
            LOG.debug("category {0} already exist. returning moref={1}", name, category);
            return category;
         }

         final CategoryInfo categoryInfo = new CategoryInfoImpl(
               name, // name of the category
               description, // short description of the category
               CategoryInfo.Cardinality.multiple, // whether a tag in this category can be assigned to one or several objects
               null, null, null);
         try {
            category = client.getTagManager().createCategory(categoryInfo, null);
            LOG.info("created category {0} with moref {1}", name, category);

            return category;
         } catch (AlreadyExistsFault e) {
            return createTagCategory(name, description);
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Returns an existing tag of this name in the category, or creates it through the category
    * stub.
    */
   @SneakyThrows
   private ManagedObjectReference
         createTag(final String tagName, final String description,
               final ManagedObjectReference categoryMoRef) {
      LOG.debug("creating tag {0} with category moref {1}", tagName, categoryMoRef);

      ManagedObjectReference tagMoRef = null;

      try (final PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledAutoClose =
            invsvcFactory.getAutoCloseable()) {
         final Client client = pooledAutoClose.getClient();

         // Uses this client directly, so no second pooled client is borrowed for the lookup.
         tagMoRef = findTag(client, categoryMoRef, tagName);

         if (tagMoRef != null) {
            LOG.debug("Tag {0}(moref={1}) with category moref={2} already exist. skipping creation.", tagName, tagMoRef, categoryMoRef);
            return tagMoRef;
         }

         final Category category =  client.getVmomiClient().createStub(
               Category.class, categoryMoRef);

         final TagInfo tagInfo = new TagInfoImpl(tagName, description, null); // description - short description of the tag
         // The stub call delivers its result into this future, and get blocks until the moref or a
         // fault arrives.
         final Future<ManagedObjectReference> future = new BlockingFuture<>();

         category.createTag(tagInfo, future);
         tagMoRef = future.get();
         LOG.info("created tag {0}, moref={1} with category moref={2}", tagName, tagMoRef, categoryMoRef);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }

      return tagMoRef;
   }

   /**
    * Never throws for a failed delete: every exception is recorded in the returned result with
    * success false.
    */
   @SneakyThrows
   private DeletionResult deleteProfile(String profileName) {
      final DeletionResult deletionResult = new DeletionResult();

      deletionResult.setStorageProfileName(profileName);
      // Starts as an empty message so a successful result never carries a null text.
      deletionResult.setFailureMessage("");

      try (SpbmHandle spbmHandle = spbmHandleFactory.borrowSpbmHandle();
            VcVimHandle vcHandle = vimFactory.borrow()) {
         ManagedObjectReference profileManagerMoRef = new ManagedObjectReference(
               PROFILE_MANAGER_MOREF_TYPE, PROFILE_MANAGER_MOREF_VALUE);
         ProfileManager profileManager = (ProfileManager) spbmHandle.getClient()
               .createStub(ProfileManager.class, profileManagerMoRef);
         // Looks up by name case-insensitively, borrowing a second SPBM handle while this one is
         // open.
         final ProfileId profileId = findProfile(profileName);

         if (profileId == null) {
            // nothing to delete
            deletionResult.setSuccess(true);
            return deletionResult;
         } else {
            ProfileOperationOutcome[] outcomes = profileManager
                  .delete(new ProfileId[] { profileId });

            // A null outcome array is read as success.
            if (outcomes == null) {
               deletionResult.setSuccess(true);
            } else if (outcomes.length == 1) {
               final ProfileOperationOutcome outcome = outcomes[0];
               final Exception fault = outcome.getFault();

               if (fault == null) {
                  deletionResult.setSuccess(true);
               } else {
                  deletionResult.setSuccess(false);
                  LOG.warn(fault, "Failed to delete SP {0}", profileName);
                  deletionResult.setFailureMessage(fault.toString());
               }
            } else {
               // Any other outcome count is a failure whose message lists all outcomes.
               deletionResult.setSuccess(false);
               deletionResult.setFailureMessage("Expected one outcome, got "
                     + Arrays.asList(outcomes));
            }
         }

         LOG.info("deleted profile {0}, profileId={1}; result: {2}",
               profileName, profileId.getUniqueId(), deletionResult);
      } catch (Exception e) {
         deletionResult.setSuccess(false);
         deletionResult.setFailureMessage(e.toString());
         LOG.error(e, "Exception deleting SP {0}", profileName);
      }

      return deletionResult;
   }

   /**
    * Removes the first category whose name matches case-insensitively; a missing category is not
    * an error.
    */
   @SneakyThrows
   private void deleteTagCategory(String categoryName) {

      try (final PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledAutoClose =
            invsvcFactory.getAutoCloseable()) {
         final Client client = pooledAutoClose.getClient();
         final ManagedObjectReference categoryMoRef = findCategory(client, categoryName);

         if (categoryMoRef == null) {
            LOG.info("no category found with name {0}. skipping delete", categoryName);
            return;
         }

         final Category category = (Category) client.getVmomiClient().createStub(
               Category.class, categoryMoRef);

         // Any failure here is wrapped and thrown, unlike deleteProfile, which records failures in
         // its result.
         category.delete();

         LOG.info("deleted category {0}, moref={1}", categoryName, categoryMoRef);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }


   }

   /**
    * Returns the id of an existing profile with this name, matched case-insensitively, or creates
    * a tag-based one.
    */
   @SneakyThrows
   private ProfileId createTagBasedStorageProfile(
         final String categoryName, final String tagName, final String profileName) {
      LOG.debug("creating tag based storage profile. categoryName={0},  tagName={1}, profileName={2}",
              categoryName, tagName, profileName);

      try (SpbmHandle spbmHandle = spbmHandleFactory.borrowSpbmHandle();
              VcVimHandle vcHandle = vimFactory.borrow()) {
         ManagedObjectReference profileManagerMoRef = new ManagedObjectReference(
                 PROFILE_MANAGER_MOREF_TYPE, PROFILE_MANAGER_MOREF_VALUE);
         ProfileManager profileManager = (ProfileManager) spbmHandle
                 .getClient().createStub(ProfileManager.class,
                         profileManagerMoRef);
         // The existing profile's rule is not checked against the given category and tag.
         ProfileId profileId = findProfile(profileName);
         if (profileId != null) {
            LOG.info("profile with name {0} already exist with id {1}", profileName, ToStringBuilder.reflectionToString(profileId));
            return profileId;
         }

         CapabilityBasedProfileCreateSpec spec = createCapabilitySpec(
                 categoryName, tagName, profileName);
         LOG.debug("creating storage profile with spec {0}", spec);

         profileId = profileManager.create(spec);
         LOG.info("created storage profile {0} with id {1}, categoryName={2}, tagName={3}", profileName, ToStringBuilder.reflectionToString(profileId), categoryName, tagName);

         return profileId;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Builds a STORAGE profile spec with one sub-profile holding one capability whose single
    * constraint requires the given tag.
    */
   private CapabilityBasedProfileCreateSpec createCapabilitySpec(
           final String categoryName, final String tagName, final String profileName) {
      final CapabilityBasedProfileCreateSpec spec = new CapabilityBasedProfileCreateSpecImpl();
      spec.setResourceType(new ResourceTypeImpl(ResourceTypeEnum.STORAGE.toString()));
      spec.setName(profileName);
      spec.setDescription("profile created for testing purpose");

      final PropertyInstance propertyInstance = new PropertyInstanceImpl();
      final StringBuilder propertyId = new StringBuilder();
      // For category "GoldCategory" the property id is
      // "com.vmware.storage.tag.GoldCategory.property".
      propertyId.append("com.vmware.storage.tag").append(".").
              append(categoryName).append(".").
              append("property");
      propertyInstance.setId(propertyId.toString());

      final DiscreteSet set = new DiscreteSetImpl();
      // A set holding only this tag name, so the rule matches datastores carrying that tag.
      set.setValues(new Object[]{tagName});

      propertyInstance.setValue(set);

      final CapabilityMetadata.UniqueId id = new CapabilityMetadataImpl.UniqueIdImpl();

      // The capability id pairs the tag namespace with the category name, the same category used
      // in the property id.
      id.setNamespace(TAG_NAMESPACE);
      id.setId(categoryName);

      final CapabilityInstance capabilityInstance = new CapabilityInstanceImpl();

      capabilityInstance.setId(id);

      final ConstraintInstance constraintInstance = new ConstraintInstanceImpl();

      constraintInstance.setPropertyInstance(new PropertyInstance[]{propertyInstance});

      capabilityInstance.setConstraint(new ConstraintInstance[]{constraintInstance});

      // Set up the sub-profile
      final SubProfileCapabilityConstraints.SubProfile tagSubProfile = new SubProfileCapabilityConstraintsImpl.SubProfileImpl();
      // The sub-profile takes the profile's own name.
      tagSubProfile.setName(profileName);
      tagSubProfile.setCapability(new CapabilityInstance[]{capabilityInstance});

      final SubProfileCapabilityConstraints subProfileCapabilityConstraints = new SubProfileCapabilityConstraintsImpl();

      subProfileCapabilityConstraints.setSubProfiles(
              new SubProfileCapabilityConstraints.SubProfile[]{tagSubProfile});
      // The cast is needed because the setter takes the base constraints type.
      spec.setConstraints((CapabilityConstraints) subProfileCapabilityConstraints);
      return spec;
   }

   /**
    * Attaches one tag to each datastore with one call per datastore; an empty collection makes no
    * calls.
    */
   @SneakyThrows
   private void
         assignTagsToDatastore(final ManagedObjectReference tagMoRef,
               final Collection<ManagedObjectReference> datastoreMoRefs)
               throws Exception {
      try (final PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledAutoClose =
            invsvcFactory.getAutoCloseable()) {
         final Client client = pooledAutoClose.getClient();
         final ManagedObjectReference[] tagMorefs = {tagMoRef};

         for (ManagedObjectReference datastoreMoRef: datastoreMoRefs) {
            // The tag manager addresses objects by URI, so each moref is converted first.
            final URI datastoreUri = IdUtils.getUri(datastoreMoRef);
            LOG.debug("assigning tag {0} to datastore URI {1}", tagMoRef, datastoreUri);

            client.getTagManager().attachTagsToObject(datastoreUri, tagMorefs);
         }
      }
      LOG.info("assigned tag {0} to datastore morefs {1}", tagMoRef, datastoreMoRefs);
   }

   /**
    * Reverse of assignTagsToDatastore: detaches the tag from each datastore with one call per
    * datastore URI.
    */
   @SneakyThrows
   private void
         removeTagFromDatastore(final ManagedObjectReference tagMoRef,
               final Collection<ManagedObjectReference> datastoreMoRefs)
               throws Exception {
      try (final PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledAutoClose =
            invsvcFactory.getAutoCloseable()) {
         final Client client = pooledAutoClose.getClient();
         final ManagedObjectReference[] tagMorefs = {tagMoRef};

         for (ManagedObjectReference datastoreMoRef: datastoreMoRefs) {
            final URI datastoreUri = IdUtils.getUri(datastoreMoRef);
            LOG.debug("removing tag {0} from datastore URI {1}", tagMoRef, datastoreUri);

            client.getTagManager().detachTagsFromObject(
                  datastoreUri, tagMorefs);
         }
      }
      LOG.info("removed tag {0} from datastore morefs {1}", tagMoRef, datastoreMoRefs);
   }

   /**
    * Hash and equality use the lowercase form, so "DS1" and "ds1" are the same key; the original
    * text is kept for messages.
    */
   private static class NCSString { // case-insensitive string wrapper
      private final String value;
      private final String ncsValue;

      public NCSString(final String value) {
         // Rejecting null here keeps hashCode and equals free of null checks.
         if (value == null) {
            throw new IllegalArgumentException("Null is not allowed");
         }
         this.value = value;
         this.ncsValue = value.toLowerCase();
      }

      @Override public int hashCode() {
         return ncsValue.hashCode();
      }

      @Override public boolean equals(Object obj) {
         if (obj instanceof NCSString) {
            final NCSString that = (NCSString) obj;

            return this.ncsValue.equals(that.ncsValue);
         } else {
            return false;
         }
      }

      @Override public String toString() {
         return value + " (" + ncsValue + ")";
      }
   }

   /**
    * Reads each datastore's name from VC; two datastores whose names differ only in case share a
    * key, and the later one wins.
    */
   @SneakyThrows
   private Map<NCSString, ManagedObjectReference> byName(
         Collection<ManagedObjectReference> dsMorefs) {
      final Map<NCSString, ManagedObjectReference> result = new HashMap<NCSString, ManagedObjectReference>();

      try (VcVimHandle vcHandle =  vimFactory.borrow()) {
         for (final ManagedObjectReference dsMoref : dsMorefs) {
            final Datastore ds = vcHandle.getInventory().getDatastore(dsMoref);
            final String name = ds.getName();
            final NCSString ncsName = new NCSString(name);

            result.put(ncsName, dsMoref);
         }
      }

      return result;
   }

   /**
    * Collects datastores by walking datacenters, then their clusters, then each cluster's
    * datastores; only datastores reached through a cluster are returned.
    */
   @SneakyThrows
   private Collection<ManagedObjectReference> getDatastores() {
      // A set, so a datastore shared by several clusters appears once.
      final Set<ManagedObjectReference> datastoreMoRefs =
            new HashSet<ManagedObjectReference>();

      try (VcVimHandle vcHandle = vimFactory.borrow()) {
         java.util.concurrent.Future<List<ManagedObjectReference>> f =
               vcHandle.getInventory().getDatacenters();
         List<ManagedObjectReference> dcMoRefs = f.get();

         // An inventory with no datacenters is treated as an error rather than giving an empty
         // result.
         if (dcMoRefs.isEmpty()) {
            throw new RuntimeException("no datacenters found in vc");
         }

         for (ManagedObjectReference dcMoRef: dcMoRefs) {
            // get clusters in each datacenter
            f = vcHandle.getInventory().getClusters(dcMoRef);

            List<ManagedObjectReference> clusterMoRefs = f.get();

            for (ManagedObjectReference clusterMoRef: clusterMoRefs) {
               // get datastores in each cluster
               List<ManagedObjectReference> dsMoRefs =
                     vcHandle.getInventory().getDatastores(clusterMoRef);

               datastoreMoRefs.addAll(dsMoRefs);
            }
         }
      } catch (InterruptedException | ExecutionException e) {
         // restore the interrupted state before rethrowing
         if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
         }
         // An ExecutionException is unwrapped so the caller sees the underlying failure.
         throw new RuntimeException(e.getCause());
      }

      return datastoreMoRefs;
   }

   /**
    * Scans every tag in the inventory rather than one category, so same-named tags in different
    * categories all count.
    */
   @SneakyThrows
   private Collection<ManagedObjectReference>
         getDatastoresByTag(final String tagName) throws Exception {
      final Set<ManagedObjectReference> datastoreMoRefs =
            new HashSet<ManagedObjectReference>();

      try (final PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledAutoClose =
            invsvcFactory.getAutoCloseable()) {
         final Client client = pooledAutoClose.getClient();
         // A null filter enumerates all tags.
         final ManagedObjectReference[] tagMoRefs = client.getTagManager().enumerateTags(
               null);

         for (final ManagedObjectReference tagMoRef : tagMoRefs) {
            final Tag tag = (Tag)client.getVmomiClient().createStub(
                  Tag.class, tagMoRef);

            if (StringUtils.equalsIgnoreCase(tag.getInfo().getName(), tagName)) {
               // find objects attached to the tag
               final URI[] attachedObjectUris = client.getTagManager().queryAttachedObjects(tagMoRef);

               if (attachedObjectUris != null) {
                  // filter only datastores that have the tag
                  final ManagedObjectReference[] attachedObjectMoRefs = IdUtils.convertToMoRefs(Arrays.asList(attachedObjectUris));

                  for (ManagedObjectReference attachedObjectMoRef: attachedObjectMoRefs) {
                     // Only objects of type Datastore are kept, compared case-insensitively; other
                     // tagged objects are ignored.
                     if (attachedObjectMoRef.getType().equalsIgnoreCase("Datastore")) {
                        datastoreMoRefs.add(attachedObjectMoRef);
                     }
                  }
               }
            }
         }
      }

      return datastoreMoRefs;
   }

   /**
    * Borrows a pooled client only for the lookup and returns it when done.
    */
   @SneakyThrows
   private ManagedObjectReference
         findTag(final ManagedObjectReference catMoRef, final String tagName)
               throws Exception {
      try (final PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledAutoClose =
            invsvcFactory.getAutoCloseable()) {
         final Client client = pooledAutoClose.getClient();

         return findTag(client, catMoRef, tagName);
      }
   }

   /**
    * Takes the caller's client so code that already holds one can search without borrowing
    * another.
    */
   private ManagedObjectReference findTag(
         final Client client, final ManagedObjectReference catMoRef,
         final String tagName) {
      ManagedObjectReference[] tagMoRefs;
      final Future<ManagedObjectReference[]> future = new BlockingFuture<>();

      // Asynchronous call; the blocking future below waits for the tag list.
      client.getTagManager().queryTagsByCategory(catMoRef, future);

      try {
         tagMoRefs = future.get();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }

      // A null list means no tags in the category and gives null, like a failed match.
      if (tagMoRefs == null) {
         return null;
      }

      for (final ManagedObjectReference tagMoRef : tagMoRefs) {
         final Tag tag = (Tag)client.getVmomiClient().createStub(
               Tag.class, tagMoRef);

         // First tag whose name matches case-insensitively wins.
         if (tag.getInfo().getName().equalsIgnoreCase(tagName)) {
            return tagMoRef;
         }
      }

      return null;
   }

   /**
    * Borrows a pooled client only for the lookup.
    */
   @SneakyThrows
   private ManagedObjectReference findCategory(final String categoryName)
         throws Exception {
      try (final PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledAutoClose =
            invsvcFactory.getAutoCloseable()) {
         final Client client = pooledAutoClose.getClient();

         return  findCategory(client, categoryName);
      }
   }

   /**
    * Scans all categories and returns the first whose name matches case-insensitively, or null.
    */
   private ManagedObjectReference
         findCategory(final Client client,
               final String categoryName) {
      final ManagedObjectReference[] categoryMoRefs = client.getTagManager()
            .enumerateCategories(null);

      if (categoryMoRefs == null) {
         return null;
      }

      for (final ManagedObjectReference categoryMoRef : categoryMoRefs) {
         final Category category = (Category)client.getVmomiClient().createStub(
               Category.class, categoryMoRef);

         if (category.getInfo().getName().equalsIgnoreCase(categoryName)) {
            return categoryMoRef;
         }
      }

      return null;
   }

   /**
    * Returns the first storage profile whose name matches case-insensitively, or null when none
    * does.
    */
   @SneakyThrows
   private ProfileId findProfile(String profileName) throws Exception {
      try (SpbmHandle spbmHandle = spbmHandleFactory.borrowSpbmHandle();
            VcVimHandle vcHandle = vimFactory.borrow()) {
         Profile[] profiles = getProfiles(spbmHandle);
         for (Profile profile : profiles) {
            if (profile.getName().equalsIgnoreCase(profileName)) {
               return profile.getProfileId();
            }
         }
      }
      return null;
   }

   /**
    * Lists all profiles of resource type STORAGE through a profile-manager stub built from the
    * cached type.
    */
   private Profile[] getProfiles(SpbmHandle spbmHandle) {
      ManagedObjectReference profileManagerMoRef = new ManagedObjectReference(
            PROFILE_MANAGER_MOREF_TYPE, PROFILE_MANAGER_MOREF_VALUE);
      ProfileManager profileManager = (ProfileManager) spbmHandle.getClient()
            .createStub(ProfileManager.class, profileManagerMoRef);
      ResourceType resourceType = new ResourceTypeImpl(
            ResourceTypeEnum.STORAGE.toString());
      ProfileId[] profileIds = profileManager.queryProfile(resourceType, null);

      // Returns an empty array for no ids, which callers iterate without a null check.
      if (profileIds == null || profileIds.length == 0) {
         return new Profile[0]; // short-circuit here
      }

      Profile[] profiles = profileManager.retrieveContent(profileIds);

      return profiles;
   }

   /**
    * Resolves one datastore name case-insensitively, walking the whole inventory on every call; an
    * unknown name throws.
    */
   private ManagedObjectReference getMoRefByName(final String datastoreName) {
      final Collection<ManagedObjectReference> datastoreMoRefs = getDatastores();
      final Map<NCSString, ManagedObjectReference> nameToMoref = byName(datastoreMoRefs);
      final NCSString ncsDatastoreName = new NCSString(datastoreName);
      final ManagedObjectReference dsMoRef = nameToMoref.get(ncsDatastoreName);

      if (dsMoRef == null) {
         throw new RuntimeException("Failed to locate datastore " + datastoreName);
      }

      return dsMoRef;
   }

   /**
    * Attaches the profile's tag to one datastore; the profile must already have been set up.
    */
   @Override
   public void assignStorageProfileToDatastore(final String profileName,
         final String datastoreName, AsyncContext<Void> asyncContext) {
      try {
         // The datastore is resolved first, so an unknown datastore fails before any tag lookup.
         final ManagedObjectReference dsMoRef = getMoRefByName(datastoreName);
         final ProfileName profile = new ProfileName(profileName);

         // Throws when the category, tag or profile is missing, which keeps the lookups below from
         // running on a missing object.
         verifyProfile(profile);

         final ManagedObjectReference catMoRef = findCategory(profile.getCategoryName());
         final ManagedObjectReference tagMoRef = findTag(catMoRef, profile.getTagName());

         assignTagsToDatastore(tagMoRef, Collections.singleton(dsMoRef));
         asyncContext.setResult(null);
      } catch (Exception e) {
         LOG.error(e, "Failed to assign storage profile {0} to datastore {1}", profileName, datastoreName);
         setError(asyncContext, e);
      }
   }

   /**
    * Mirror of assignStorageProfileToDatastore that detaches the profile's tag from one datastore.
    */
   @Override
   public void
         unassignStorageProfileFromDatastore(final String profileName,
               final String datastoreName, AsyncContext<Void> asyncContext) {
      try {
         final ManagedObjectReference dsMoRef = getMoRefByName(datastoreName);
         final ProfileName profile = new ProfileName(profileName);

         // Same existence check as for assignment, so an unknown profile fails before any detach
         // call.
         verifyProfile(profile);

         final ManagedObjectReference catMoRef = findCategory(profile.getCategoryName());
         final ManagedObjectReference tagMoRef = findTag(catMoRef, profile.getTagName());

         removeTagFromDatastore(tagMoRef, Collections.singleton(dsMoRef));
         asyncContext.setResult(null);
      } catch (Exception e) {
         LOG.error(e, "Failed to unassign storage profile {0} from datastore {1}", profileName, datastoreName);
         setError(asyncContext, e);
      }
   }
}
