package com.vmware.ovfs.hwconfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Represents an ESX build ID and a list of VMX versions, with capabilities per VMX version.
 *
 */
public class ESXCapability {

   private final String build;
   private final Map<String, VMXCapability> vmxToCapabilities;

   /**
    * Constructs an instance of this class.
    *
    * @param build
    *    The ESX build.
    * @param vmxCapabilities
    *    the VMX capabilities
    */
   public ESXCapability(String build, Collection<VMXCapability> vmxCapabilities) {
      if (build == null) {
         throw new IllegalArgumentException("The build cannot be null");
      }

      this.build = build;

      // Keyed by VMX version. If two capabilities share a version, the later one in iteration
      // order replaces the earlier. A null collection throws NullPointerException.
      vmxToCapabilities = new HashMap<>();
      for (VMXCapability vmxCapability : vmxCapabilities) {
         vmxToCapabilities.put(vmxCapability.getVmxVersion(), vmxCapability);
      }
   }

   /**
    * Returns the capability for the given VMX version, or null if such version does not exist.
    *
    * @param vmxVersion
    *    The VMX version whose capability to get.
    * @return
    *    The capability, or null if there is none for the given VMX version.
    */
   public VMXCapability getForVmxVersion(String vmxVersion) {
      return vmxToCapabilities.get(vmxVersion);
   }

   /**
    * Gets all VMX versions for which we have capabilities.
    *
    * @return
    *    the VMX versions
    */
   public Collection<String> getVmxVersions() {
      // This is the key set view of the internal map, so removing a version from it also removes
      // that capability.
      return vmxToCapabilities.keySet();
   }

   /**
    * The ESX build.
    *
    * @return
    *    the ESX build
    */
   public String getBuild() {
      return build;
   }

   @Override
   public String toString() {
      return new ToStringBuilder(this).
            append("build", build).
            append("vmxToCapabilities", vmxToCapabilities).
            toString();
   }
}
