// Stand-in for vCenter's storage policy service (SPBM): ProfileManager and PlacementSolver over in-memory storage profiles.
package com.vmware.vcenter.stub;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.vmware.vim.binding.impl.pbm.placement.PlacementHubImpl;
import com.vmware.vim.binding.impl.pbm.profile.ProfileIdImpl;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileOperationOutcome;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

final class Spbm extends Endpoint {

   /** The capability namespace of tag-based placement rules. */
   static final String TAG_NAMESPACE = "http://www.vmware.com/storage/tag";

   private final Server vc;
   private final InventoryService inventoryService;
   /** The storage profiles by id, in creation order. */
   private final Map<String, Data.Profile> profiles = new LinkedHashMap<>();
   /** The datastores a loaded profile names explicitly, by profile id. */
   private final Map<String, Set<String>> profileDatastores = new LinkedHashMap<>();
   final List<CapabilityObjectSchema> schemas = new ArrayList<>();

   Spbm(Server vc, InventoryService inventoryService) {
      super("spbm-stub");
      this.vc = vc;
      this.inventoryService = inventoryService;
   }

   @Override
   String typeOf(ManagedObjectReference ref) {
      return ("ProfileManager".equals(ref.getValue()) || "PlacementSolver".equals(ref.getValue())) ? ref.getValue() : null;
   }

   @Override
   Object call(ManagedObjectReference ref, String method, Object[] args) {
      if (typeOf(ref) == null) {
         throw Imports.invalidArgument("_this", "No SPBM object " + ref);
      }
      switch (method) {
         case "queryProfile":
            return queryProfile((ResourceType) args[0], (String) args[1]);
         case "retrieveContent":
            return retrieveContent((ProfileId[]) args[0]);
         case "create":
            return create((CapabilityBasedProfileCreateSpec) args[0]);
         case "delete":
            return delete((ProfileId[]) args[0]);
         case "fetchCapabilitySchema":
            // Only the line-of-service argument is used. The first argument, which in the SPBM API
            // limits the schemas to one vendor, is ignored, so schemas of every vendor come back.
            return fetchCapabilitySchema((String[]) args[1]);
         case "queryMatchingHub":
            return queryMatchingHub((PlacementHub[]) args[0], (ProfileId) args[1]);
         default:
            throw new com.vmware.vim.binding.vmodl.fault.NotSupported(ref.getType() + "." + method + " is not supported");
      }
   }

   synchronized void add(Data.Profile profile, Set<String> datastores) {
      profiles.put(profile.getProfileId().getUniqueId(), profile);
      if (datastores != null) {
         profileDatastores.put(profile.getProfileId().getUniqueId(), datastores);
      }
   }

   private synchronized ProfileId[] queryProfile(ResourceType resourceType, String category) {
      return profiles.values().stream()
            .filter(p -> resourceType == null || resourceType.getResourceType().equals(((ResourceType) p._get("resourceType")).getResourceType()))
            .filter(p -> category == null || category.equals(p._get("profileCategory")))
            .map(p -> Server.copy(p.getProfileId())).toArray(ProfileId[]::new);
   }

   private synchronized Profile[] retrieveContent(ProfileId[] ids) {
      List<Profile> result = new ArrayList<>();
      for (ProfileId id : ids) {
         Data.Profile profile = profiles.get(id.getUniqueId());
         if (profile == null) {
            throw new InvalidArgument("No storage profile with id " + id.getUniqueId() + " (profileId)");
         }
         result.add(Server.copy(profile));
      }
      return result.toArray(new Profile[0]);
   }

   private synchronized ProfileId create(CapabilityBasedProfileCreateSpec spec) {
      if (profiles.values().stream().anyMatch(p -> p.getName().equals(spec.getName()))) {
         throw new PBMFault("A storage profile named '" + spec.getName() + "' already exists");
      }
      ProfileIdImpl id = new ProfileIdImpl();
      id.setUniqueId(UUID.randomUUID().toString());
      Data.Profile profile = new Data.Profile();
      profile.setProfileId(id);
      profile.setName(spec.getName());
      profile._set("description", spec.getDescription());
      profile._set("resourceType", Server.copy(spec.getResourceType()));
      profile._set("profileCategory", CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.name());
      profile._set("creationTime", System.currentTimeMillis());
      profile.setConstraints(Server.copy(spec.getConstraints()));
      profiles.put(id.getUniqueId(), profile);
      return Server.copy(id);
   }

   private synchronized ProfileOperationOutcome[] delete(ProfileId[] ids) {
      List<ProfileOperationOutcome> outcomes = new ArrayList<>();
      for (ProfileId id : ids) {
         Data.Outcome outcome = new Data.Outcome();
         outcome.setProfileId(Server.copy(id));
         if (profiles.remove(id.getUniqueId()) == null) {
            outcome.setFault(new PBMFault("No storage profile with id " + id.getUniqueId()));
         }
         profileDatastores.remove(id.getUniqueId());
         outcomes.add(outcome);
      }
      return outcomes.toArray(new ProfileOperationOutcome[0]);
   }

   private synchronized CapabilityObjectSchema[] fetchCapabilitySchema(String[] linesOfService) {
      return schemas.stream()
            .filter(s -> linesOfService == null || Arrays.asList(linesOfService).contains(s.getLineOfService().getLineOfService()))
            .map(Server::copy).toArray(CapabilityObjectSchema[]::new);
   }

   /**
    * queryMatchingHub: the datastores (of the given hubs, else of the whole vCenter) that satisfy
    * the profile: those it names, else those whose attached tags meet one of its tag rule sets.
    */
   private PlacementHub[] queryMatchingHub(PlacementHub[] hubs, ProfileId id) {
      Data.Profile profile;
      Set<String> named;
      synchronized (this) {
         profile = profiles.get(id.getUniqueId());
         named = profileDatastores.get(id.getUniqueId());
      }
      if (profile == null) {
         throw new InvalidArgument("No storage profile with id " + id.getUniqueId() + " (profile)");
      }
      List<PlacementHub> candidates = new ArrayList<>();
      if (hubs != null) {
         candidates.addAll(Arrays.asList(hubs));
      } else {
         for (Mo ds : vc.inv.ofType("Datastore")) {
            candidates.add(new PlacementHubImpl("Datastore", ds.ref.getValue()));
         }
      }
      List<PlacementHub> matching = new ArrayList<>();
      for (PlacementHub hub : candidates) {
         Mo mo = vc.inv.find(new ManagedObjectReference(hub.getHubType(), hub.getHubId()));
         if (mo == null) {
            continue;
         }
         List<Mo> datastores = new ArrayList<>();
         if ("StoragePod".equals(mo.type())) {
            for (ManagedObjectReference child : mo.refs("childEntity")) {
               datastores.add(vc.inv.get(child));
            }
         } else {
            datastores.add(mo);
         }
         if (datastores.stream().anyMatch(ds -> satisfies(profile, named, ds))) {
            matching.add(new PlacementHubImpl(hub.getHubType(), hub.getHubId()));
         }
      }
      return matching.toArray(new PlacementHub[0]);
   }

   /**
    * Unlike SPBM, which checks every capability of a rule set against the datastore, this stub
    * checks only rules in the tag namespace and counts all other rules as met. A rule set with no
    * tag rules therefore matches any datastore, and so does a profile with no sub-profile rule
    * sets. A profile loaded through add with named datastores matches just those datastores,
    * whatever its rules say.
    */
   private boolean satisfies(Data.Profile profile, Set<String> named, Mo datastore) {
      if (named != null) {
         return named.contains(datastore.ref.getValue());
      }
      if (!(profile.getConstraints() instanceof SubProfileCapabilityConstraints)) {
         return true;
      }
      SubProfileCapabilityConstraints.SubProfile[] ruleSets = ((SubProfileCapabilityConstraints) profile.getConstraints()).getSubProfiles();
      if (ruleSets == null || ruleSets.length == 0) {
         return true;
      }
      URI uri = IdUtils.getUri(datastore.ref);
      for (SubProfileCapabilityConstraints.SubProfile ruleSet : ruleSets) {
         boolean all = true;
         for (CapabilityInstance rule : ruleSet.getCapability() == null ? new CapabilityInstance[0] : ruleSet.getCapability()) {
            if (TAG_NAMESPACE.equals(rule.getId().getNamespace())) {
               all &= tagRuleHolds(rule, uri);
            }
         }
         if (all) {
            return true;
         }
      }
      return false;
   }

   /** A tag rule holds when the object has a tag of the rule's category whose name is among the rule's values. */
   private boolean tagRuleHolds(CapabilityInstance rule, URI object) {
      List<Object> names = new ArrayList<>();
      for (ConstraintInstance constraint : rule.getConstraint() == null ? new ConstraintInstance[0] : rule.getConstraint()) {
         for (PropertyInstance property : constraint.getPropertyInstance() == null ? new PropertyInstance[0] : constraint.getPropertyInstance()) {
            if (property.getValue() instanceof DiscreteSet) {
               names.addAll(Arrays.asList(((DiscreteSet) property.getValue()).getValues()));
            } else {
               names.add(property.getValue());
            }
         }
      }
      return inventoryService.tagNamesOf(object, rule.getId().getId()).stream().anyMatch(names::contains);
   }
}
