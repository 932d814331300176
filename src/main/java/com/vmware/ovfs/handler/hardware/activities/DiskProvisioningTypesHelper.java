/*
 * Works out which disk provisioning types a host supports from a VM config option. The virtual
 * disk backing options are pulled out of the hardware options, folded into a HostSupport set of
 * flags, and those flags are mapped to a list of DiskProvisioningType values. union then merges
 * such lists from several sources into one list without duplicates. All methods are static and
 * keep no state between calls; HostSupport is the only value carried from one step to the next.
 */
package com.vmware.ovfs.handler.hardware.activities;

import com.google.common.collect.Lists;
import com.vmware.ovfs.OvfAssumptions;
import com.vmware.vcenter.ovf.DiskProvisioningType;
import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.VirtualHardwareOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDiskOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Decides what disk provisioning types are supported, using the config option.
 */
class DiskProvisioningTypesHelper {
   /**
    * Just indicates if some disk provisioning type is supported.
    */
   private static boolean isSupported(BoolOption boolOption) {
      // A null option counts as unsupported, so a backing that omits a capability leaves the
      // matching flag false.
      if ((boolOption != null) && boolOption.isSupported()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Determine what provisioning types a host supports.
    */
   static class HostSupport {
      /**
       * All flags start false and updateHostSupport only ever sets them to true, so each flag ends
       * up true if at least one backing option reported it.
       */
      private boolean flatV2Supported = false;
      private boolean thinSupported = false;
      private boolean flatSplitSupported = false;
      private boolean flatZeroSupported = false;

      public boolean isFlatV2Supported() {
         return flatV2Supported;
      }
      public void setFlatV2Supported(boolean flatV2Supported) {
         this.flatV2Supported = flatV2Supported;
      }
      public boolean isThinSupported() {
         return thinSupported;
      }
      public void setThinSupported(boolean thinSupported) {
         this.thinSupported = thinSupported;
      }
      public boolean isFlatSplitSupported() {
         return flatSplitSupported;
      }
      public void setFlatSplitSupported(boolean flatSplitSupported) {
         this.flatSplitSupported = flatSplitSupported;
      }
      public boolean isFlatZeroSupported() {
         return flatZeroSupported;
      }
      public void setFlatZeroSupported(boolean flatZeroSupported) {
         this.flatZeroSupported = flatZeroSupported;
      }
      /**
       * Built from the same four flags as equals, so two HostSupport values that compare equal
       * share a hash code.
       */
      @Override
      public int hashCode() {
         return new HashCodeBuilder()
            .append(flatV2Supported)
            .append(thinSupported)
            .append(flatSplitSupported)
            .append(flatZeroSupported)
            .toHashCode();
      }
      @Override
      public boolean equals(Object obj) {
         if (obj instanceof HostSupport) {
            final HostSupport that = (HostSupport)obj;
            return new EqualsBuilder()
               .append(this.flatV2Supported, that.flatV2Supported)
               .append(this.thinSupported, that.thinSupported)
               .append(this.flatSplitSupported, that.flatSplitSupported)
               .append(this.flatZeroSupported, that.flatZeroSupported)
               .isEquals();
         } else {
            return false;
         }
      }
      @Override
      public String toString() {
         return new ToStringBuilder(this)
            .append("flatV2Supported", flatV2Supported)
            .append("thinSupported", thinSupported)
            .append("flatSplitSupported", flatSplitSupported)
            .append("flatZeroSupported", flatZeroSupported)
            .toString();
      }
   }

   /**
    * Only FlatVer2 backing options change the flags, and any other backing type is ignored. A
    * FlatVer2 backing marks flatV2 support even when none of its thin, split or eagerly-scrub
    * options are supported.
    */
   private static void updateHostSupport(VirtualDeviceOption.BackingOption backingOption,
         HostSupport hostSupport) {
      if (backingOption instanceof VirtualDiskOption.FlatVer2BackingOption) {
         hostSupport.setFlatV2Supported(true);
         final VirtualDiskOption.FlatVer2BackingOption flatVer2Backing =
            (VirtualDiskOption.FlatVer2BackingOption)backingOption;
         final BoolOption thinProvisioned = flatVer2Backing.getThinProvisioned();
         if (isSupported(thinProvisioned)) {
            hostSupport.setThinSupported(true);
         }
         final BoolOption split = flatVer2Backing.getSplit();
         if (isSupported(split)) {
            hostSupport.setFlatSplitSupported(true);
         }
         final BoolOption eagerlyScrub = flatVer2Backing.getEagerlyScrub();
         if (isSupported(eagerlyScrub)) {
            hostSupport.setFlatZeroSupported(true);
         }
      }
   }

   /**
    * Gathers the backing options of every VirtualDiskOption in the config option's hardware
    * options, in device order. Other device options are skipped, and a config with no disk options
    * yields an empty collection.
    */
   static Collection<VirtualDeviceOption.BackingOption> getBackingOptions(
         ConfigOption configOption) {
      final Collection<VirtualDeviceOption.BackingOption> result =
         new ArrayList<VirtualDeviceOption.BackingOption>();
      final VirtualHardwareOption hardwareOptions = configOption.getHardwareOptions();
      for (VirtualDeviceOption deviceOption : hardwareOptions.getVirtualDeviceOption()) {
         if (deviceOption instanceof VirtualDiskOption) {
            final VirtualDeviceOption.BackingOption[] backingOption = deviceOption.getBackingOption();
            result.addAll(Arrays.asList(backingOption));
         }
      }
      return result;
   }

   /**
    * Builds a host support filter using the given config option object.
    * @param configOption The option data
    * @return The host support filter
    */
   static HostSupport getHostSupport(ConfigOption configOption) {
      // Example: one disk option with a FlatVer2 backing whose thin option is supported and whose
      // eagerly-scrub option is null gives flatV2 and thin true, and split and zero false.
      final Collection<VirtualDeviceOption.BackingOption> backingOptions =
         getBackingOptions(configOption);
      final HostSupport hostSupport = new HostSupport();
      for (VirtualDeviceOption.BackingOption backingOption : backingOptions) {
         updateHostSupport(backingOption, hostSupport);
      }
      return hostSupport;
   }

   /**
    * Thick is listed first and unconditionally. Thin and eagerZeroedThick are added only when
    * FlatVer2 backing is supported as well as their own flag, and the split flag does not affect
    * the result. With flatV2 and thin only, the list is [thick, thin]; with flatV2 false it is
    * [thick] whatever the other flags are.
    */
   static List<DiskProvisioningType> getDiskProvisioningTypes(HostSupport hostSupport) {
      final List<DiskProvisioningType> result = new ArrayList<DiskProvisioningType>();
      // thick is always supported
      result.add(DiskProvisioningType.thick);

      if (hostSupport.isFlatV2Supported()) {
         if (hostSupport.isThinSupported()) {
            result.add(DiskProvisioningType.thin);
         }

         if (hostSupport.isFlatZeroSupported()) {
            result.add(DiskProvisioningType.eagerZeroedThick);
         }
      }

      return result;
   }

   /**
    * Composes the two steps: reads the host flags from the config option, then maps them to the
    * provisioning type list.
    */
   public static List<DiskProvisioningType> getDiskProvisioningTypes(
         ConfigOption configOption) {
      final HostSupport hostSupport = getHostSupport(configOption);
      return getDiskProvisioningTypes(hostSupport);
   }

   /**
    * Gets the union of the provided list of {@link DiskProvisioningType}s.
    * @param col Collection of disk provisioning type lists.
    * @return List containing union of all disk provisioning types.
    */
   public static List<DiskProvisioningType> union(Collection<List<DiskProvisioningType>> col) {
      OvfAssumptions.assertLimitCapabilitiesToLowestHost();
      // No lists gives an empty immutable list.
      if (col.isEmpty()) {
         return Collections.emptyList();
      } else if (col.size() == 1) {
         // A single list is handed back as the same list object, keeping its order.
         return col.iterator().next();
      } else {
         // Several lists are merged through a set, so duplicates collapse and the result order is
         // whatever the set yields. Example: [thick, thin] and [thick, eagerZeroedThick] give
         // thick, thin and eagerZeroedThick once each.
         final Set<DiskProvisioningType> resultSet =
            new HashSet<DiskProvisioningType>();
         for (List<DiskProvisioningType> list : col) {
            resultSet.addAll(list);
         }
         return Lists.newArrayList(resultSet);
      }
   }
}
