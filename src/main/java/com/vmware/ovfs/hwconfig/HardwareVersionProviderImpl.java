/*
 * Builds the list of hardware versions supported by a set of ESX capabilities and picks a default
 * among them. The constructor maps each capability's vmx version names through
 * HardwareVersion.getByName and keeps the distinct recognized versions. It sorts them with
 * HardwareVersionComparator and takes the maximum under that comparator as the default. Names that
 * don't resolve are dropped and only logged at debug level, and the results are computed once and
 * returned as stored by the getters.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.ovf.hardware.HardwareVersion;
import com.vmware.ovf.hardware.config.HardwareVersionProvider;
import com.vmware.ovf.hardware.util.HardwareVersionComparator;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

class HardwareVersionProviderImpl implements HardwareVersionProvider {

   private static final Logger logger = LoggerHelper.getLogger(HardwareVersionProviderImpl.class);

   private final Collection<ESXCapability> esxCapabilities;
   private final List<HardwareVersion> supportedVersions;
   private final HardwareVersion defaultVersion;

   public HardwareVersionProviderImpl( final Collection<ESXCapability> esxCapabilityList ) {
      // An empty collection is rejected up front. A non-empty one whose names are all unrecognized
      // is accepted, and it leaves an empty version list with a null default.
      if (esxCapabilityList.isEmpty()) {
         throw new IllegalArgumentException("At least one capability is needed");
      }

      esxCapabilities = esxCapabilityList;

      // A set is used so that a version offered by several capabilities, or named twice, appears
      // once in the result.
      final Set<HardwareVersion> distinctVersions = new HashSet<HardwareVersion>();
      final Set<String> unrecognizedVmxVersions = new HashSet<String>();

      for (final ESXCapability esxCapability : esxCapabilityList) {
         final Collection<String> vmxVersions = esxCapability.getVmxVersions();
         for (final String vmxVersion : vmxVersions) {
            final HardwareVersion hwVersion = HardwareVersion.getByName(vmxVersion);
            if (hwVersion != null) {
               distinctVersions.add(hwVersion);
            } else {
               unrecognizedVmxVersions.add(vmxVersion);
            }
         }
      }

      // The debug check guards the string join, so the unrecognized names are only joined when the
      // message will actually be logged.
      if (unrecognizedVmxVersions.size() > 0 && logger.isDebugEnabled()) {
         final String ignored = StringUtils.join(unrecognizedVmxVersions, ',');
         logger.debug("Ignoring unrecognized versions: {0}", ignored);
      }

      if (distinctVersions.size() > 0) {
         final Comparator<HardwareVersion> comparator = HardwareVersionComparator.getInstance();

         supportedVersions = new ArrayList<HardwareVersion>(distinctVersions);
         Collections.sort(supportedVersions, comparator);

         // The default is the greatest version under the same comparator used for sorting.
         defaultVersion = Collections.max(supportedVersions, comparator);
      } else {
         logger.debug("No supported versions");
         // Collections.emptyList() is immutable, so callers cannot add to the list returned in
         // this case.
         supportedVersions = Collections.emptyList();
         defaultVersion = null;
      }
   }

   /**
    * Delegates to the collection constructor. Calling it with no arguments throws
    * IllegalArgumentException, because the wrapped list is empty.
    */
   public HardwareVersionProviderImpl( final ESXCapability ... esxCapabilityList ) {
      this(Arrays.asList(esxCapabilityList));
   }

   /**
    * @return supported versions or an empty list if no versions
    */
   public List<HardwareVersion> getSupportedVersions() {
      return supportedVersions;
   }

   /**
    * @return the default version or null if no supported versions
    */
   @Override
   public HardwareVersion getDefaultVersion() {
      return defaultVersion;
   }

   @Override
   public String toString() {
      return new ToStringBuilder(this).
            append("esxCapabilities", esxCapabilities).
            toString();
   }
}
