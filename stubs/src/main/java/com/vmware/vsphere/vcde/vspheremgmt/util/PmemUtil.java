// Stand-in for com.vmware.vsphere.vcde.vspheremgmt.util.PmemUtil (written from this project's calls).
package com.vmware.vsphere.vcde.vspheremgmt.util;

import com.vmware.vim.binding.impl.vim.vm.DefinedProfileSpecImpl;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;

/** Persistent-memory (PMEM) storage: its datastore type and its default storage profile. */
public final class PmemUtil {

   /** The id of the default PMEM storage profile (the stand-in's own value). */
   public static final String DEFAULT_PMEM_PROFILE_ID = "8f0e5c3a-61d2-4b7e-9a45-2c7d9e1b3f60";

   private static final String PMEM_DATASTORE_TYPE = "PMEM";

   private PmemUtil() {
   }

   /** Whether a datastore summary type is the PMEM type. */
   public static boolean isPmemDatastoreType(String datastoreType) {
      return PMEM_DATASTORE_TYPE.equalsIgnoreCase(datastoreType);
   }

   public static boolean isPmemProfile(String profileId) {
      return DEFAULT_PMEM_PROFILE_ID.equals(profileId);
   }

   /** A device's profile spec naming the default PMEM profile. */
   public static ProfileSpec[] createDefaultPmemProfile() {
      DefinedProfileSpec spec = new DefinedProfileSpecImpl();
      spec.setProfileId(DEFAULT_PMEM_PROFILE_ID);
      return new ProfileSpec[] { spec };
   }
}
