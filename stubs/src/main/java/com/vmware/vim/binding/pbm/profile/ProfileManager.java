// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.pbm.profile.ProfileManager (written from this project's calls).
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ProfileManager extends ManagedObject {
   ProfileId create(CapabilityBasedProfileCreateSpec createSpec);
   ProfileOperationOutcome[] delete(ProfileId[] profileId);
   void fetchCapabilitySchema(String vendorUuid, String[] lineOfService, Future<?> future);
   ProfileId[] queryProfile(ResourceType resourceType, String profileCategory);
   void queryProfile(ResourceType resourceType, String profileCategory, Future<?> future);
   Profile[] retrieveContent(ProfileId[] profileIds);
   void retrieveContent(ProfileId[] profileIds, Future<?> future);
}
