// Stand-in for the OVF library's com.vmware.ovf.hardware.select.HardwareSectionSelector (written from this project's calls).
package com.vmware.ovf.hardware.select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.vmware.ovf.hardware.HardwareVersion;
import com.vmware.ovf.hardware.config.HardwareVersionProvider;
import com.vmware.ovf.hardware.util.HardwareVersionComparator;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement;
import com.vmware.ovf.ost.Element;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.VirtualSystemElement;

public final class HardwareSectionSelector {
   private HardwareSectionSelector() {
   }

   /** The vmx-NN names of a section's System/VirtualSystemType; empty without one. */
   public static List<String> getVersionNames(VirtualHardwareSectionElement section) {
      if (section.getSystem() == null) {
         return Collections.emptyList();
      }
      Element type = section.getSystem().getVirtualSystemType();
      if (type == null || type.getTagValue() == null || type.getTagValue().trim().isEmpty()) {
         return Collections.emptyList();
      }
      return Arrays.asList(type.getTagValue().trim().split("[\\s,]+"));
   }

   /** The highest supported version a section names, else null. */
   private static HardwareVersion best(VirtualHardwareSectionElement section, HardwareVersionProvider provider) {
      HardwareVersion best = null;
      for (String name : getVersionNames(section)) {
         HardwareVersion v = HardwareVersion.getByName(name);
         if (v != null && provider.getSupportedVersions().contains(v)
               && (best == null || HardwareVersionComparator.getInstance().compare(v, best) > 0)) {
            best = v;
         }
      }
      return best;
   }

   /**
    * The section naming the highest supported version, else the first without a version; null without any
    * section.
    */
   public static VirtualHardwareSectionElement getPreferredHardwareSection(VirtualSystemElement vs,
         HardwareVersionProvider provider) throws NoSupportedVersionsException {
      List<VirtualHardwareSectionElement> sections = EnvelopeUtils.getSections(vs,
            VirtualHardwareSectionElement.class, false);
      if (sections.isEmpty()) {
         return null;
      }
      VirtualHardwareSectionElement chosen = null;
      HardwareVersion chosenVersion = null;
      for (VirtualHardwareSectionElement s : sections) {
         HardwareVersion v = best(s, provider);
         if (v != null && (chosenVersion == null || HardwareVersionComparator.getInstance().compare(v, chosenVersion) > 0)) {
            chosen = s;
            chosenVersion = v;
         }
      }
      if (chosen != null) {
         return chosen;
      }
      Set<String> all = new LinkedHashSet<>();
      for (VirtualHardwareSectionElement s : sections) {
         if (getVersionNames(s).isEmpty()) {
            return s;
         }
         all.addAll(getVersionNames(s));
      }
      throw new NoSupportedVersionsException(new ArrayList<>(all));
   }

   /** The version of the preferred section, or the provider's default for a section naming none. */
   public static HardwareVersion getPreferredHardwareVersion(VirtualSystemElement vs, HardwareVersionProvider provider)
         throws NoSupportedVersionsException {
      VirtualHardwareSectionElement section = getPreferredHardwareSection(vs, provider);
      if (section == null) {
         return null;
      }
      HardwareVersion v = best(section, provider);
      return v != null ? v : provider.getDefaultVersion();
   }
}
