// Stand-in for com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmUtil (written from this project's calls).
package com.vmware.vsphere.vcde.vspheremgmt.spbm;

import com.vmware.vim.binding.impl.pbm.profile.ProfileIdImpl;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

/**
 * The SPBM managers, and profile names. The managers are the objects
 * {@code <WSDL name>:<WSDL name>}, e.g. ProfileManager:ProfileManager (the reference the project
 * also builds itself).
 */
public class SpbmUtil {

   private final SpbmHandleFactory spbmHandleFactory;

   public SpbmUtil(SpbmHandleFactory spbmHandleFactory) {
      this.spbmHandleFactory = spbmHandleFactory;
   }

   public ProfileManager getProfileManager(SpbmHandle handle) {
      return manager(handle, ProfileManager.class);
   }

   public PlacementSolver getPlacementSolver(SpbmHandle handle) {
      return manager(handle, PlacementSolver.class);
   }

   /** The name of the storage profile of this id; null if there is none. */
   public String getStorageProfileName(String profileId) {
      ProfileId id = new ProfileIdImpl();
      id.setUniqueId(profileId);
      try (SpbmHandle handle = spbmHandleFactory.borrowSpbmHandle()) {
         Profile[] profiles = getProfileManager(handle).retrieveContent(new ProfileId[] { id });
         return profiles == null || profiles.length == 0 ? null : profiles[0].getName();
      }
   }

   private static <T> T manager(SpbmHandle handle, Class<T> type) {
      String name = VimTypes.getWsdlName(type);
      return handle.getClient().createStub(type, new ManagedObjectReference(name, name));
   }
}
