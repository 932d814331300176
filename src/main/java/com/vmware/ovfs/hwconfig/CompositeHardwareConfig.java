/*
 * Combines several hardware configurations into one that allows only what every member allows. The
 * constructor splits the input into a head and a tail and then computes every value eagerly into
 * fields, so the getters only read precomputed results. Upper limits take the smallest member
 * value, lower limits take the largest, and lists and slot sets take the intersection. Default
 * memory is kept only when all members agree. The min and max helpers treat a null member value as
 * no limit.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.ovf.hardware.DiskControllerSubType;
import com.vmware.ovf.hardware.DiskControllerType;
import com.vmware.ovf.hardware.NetworkAdapterType;
import com.vmware.ovf.hardware.NvmControllerType;
import com.vmware.ovf.hardware.USBControllerType;
import com.vmware.ovf.hardware.config.HardwareConfiguration;
import com.vmware.ovf.hardware.convert.RasdToUSBControllerType;
import com.vmware.ovfs.OvfAssumptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Composite config is obtained by combining multiple {@link HardwareConfiguration} instances. This allows for
 * performing operations such as, for example, finding the RAM limit for a resource pool, which has many hosts inside,
 * by finding the RAM limit for each host and then combining these limits.
 *
 */
class CompositeHardwareConfig implements HardwareConfiguration {

   /**
    * This is the caller's collection itself, not a copy. Most determine methods iterate over it,
    * and toString prints it.
    */
   private final Collection<HardwareConfiguration> configurations;
   /**
    * The first member in iteration order. determineDefaultMemoryMb and determineValidSlots use it
    * as their starting value and compare it only against tail.
    */
   private final HardwareConfiguration head;
   /**
    * All members after head, in iteration order; it is empty when only one configuration is given.
    */
   private final Collection<HardwareConfiguration> tail;

   /**
    * Combined results, filled once by the determine methods the constructor calls. A null scalar
    * means that no member gave a value, or, for defaultMemoryMb, that the members disagree.
    */
   private Integer maximumFloppyCount;
   private Integer maximumCoresPerSocket;
   private Integer minimumMemoryMb;
   private Integer maximumMemoryMb;
   private Integer defaultMemoryMb;
   private Integer maximumNumCpus;
   private List<NetworkAdapterType> networkAdapterTypes;
   private Map<DiskControllerType, Integer> minimumDiskControllerCounts;
   private Map<DiskControllerType, Integer> maximumDiskControllerCounts;
   private Map<DiskControllerType, List<DiskControllerSubType>> diskControllerTypeToSubTypes;
   private Map<NvmControllerType, Integer> minimumNvmControllerCounts;
   private Map<NvmControllerType, Integer> maximumNvmControllerCounts;
   private String recommendedUSBController;
   private List<DiskControllerType> supportedControllersForDisks;
   private List<DiskControllerType> supportedControllersForDrives;
   /**
    * Replaced by determineValidSlots during construction. It holds only the types that have at
    * least one slot common to all members, each as an ascending list.
    */
   private Map<DiskControllerType, Collection<Integer>> typeToValidSlots = new HashMap<>();

   private boolean vbsSupported;

   /**
    * Constructor. It takes a collection of {@link HardwareConfiguration} instances.
    *
    * @param configurations
    *    the collection of {@link HardwareConfiguration} instances. Cannot be empty.
    */
   public CompositeHardwareConfig(Collection<HardwareConfiguration> configurations) {
      // Checked first because head is taken with iterator.next(), which would throw on an empty
      // collection.
      if (configurations.isEmpty()) {
         throw new IllegalArgumentException("A composite config must consist of at least one config");
      }

      OvfAssumptions.assertLimitCapabilitiesToLowestHost();

      this.configurations = configurations;

      Iterator<HardwareConfiguration> iterator = configurations.iterator();
      head = iterator.next();

      // The capacity is size minus one, which is zero for a single configuration and never
      // negative, because the empty case was rejected above.
      tail = new ArrayList<>(configurations.size() - 1);
      while (iterator.hasNext()) {
         tail.add(iterator.next());
      }

      // Each determine method writes only its own field and reads only the members, head and tail,
      // so the order of these calls does not matter.
      determineMaximumFloppyCount();
      determineMaximumCoresPerSocket();
      determineMaximumMemoryMb();
      determineMinimumMemoryMb();
      determineDefaultMemoryMb();
      determineMaximumNumCpus();
      determineNetworkAdapterTypes();

      determineDiskControllerTypeToSubTypes();
      determineSupportedControllersForDisks();
      determineSupportedControllersForDrives();
      determineMinimumDiskControllerCount();
      determineMaximumDiskControllerCount();
      determineMinimumNvmControllerCount();
      determineMaximumNvmControllerCount();
      determineValidSlots();
      determineRecommendedUSBController();
      determineVbsSupported();
   }

   /**
    * Constructor. It takes any number of {@link HardwareConfiguration} instances.
    *
    * @param configurations
    *    the configurations. Cannot be empty.
    */
   public CompositeHardwareConfig(HardwareConfiguration... configurations) {
      // Arrays.asList wraps the array without copying it; a call with no arguments is rejected by
      // the collection constructor.
      this(Arrays.asList(configurations));
   }

   /**
    * Null means no value from that side: min(null, 8) is 8, and min(null, null) stays null. A null
    * from one member therefore never hides another member's limit, and the loops rely on this when
    * they start from null.
    */
   private static Integer min(Integer lhs, Integer rhs) {
      if (lhs == null) {
         return rhs;
      }
      if (rhs == null) {
         return lhs;
      }
      return Math.min(lhs.intValue(), rhs.intValue());
   }

   /**
    * Handles null the same way as min and is used for lower bounds, so max(512, 1024) gives 1024,
    * the bound that every member accepts.
    */
   private static Integer max(Integer lhs, Integer rhs) {
      if (lhs == null) {
         return rhs;
      }
      if (rhs == null) {
         return lhs;
      }
      return Math.max(lhs.intValue(), rhs.intValue());
   }

   private void determineMaximumFloppyCount() {
      maximumFloppyCount = null;
      for (HardwareConfiguration config : configurations) {
         // Members allowing 2 and 1 floppies give 1; a member returning null leaves the others'
         // value unchanged.
         maximumFloppyCount = min(maximumFloppyCount, config.getMaximumFloppyCount());
      }
   }

   private void determineMaximumCoresPerSocket() {
      maximumCoresPerSocket = null;
      for (HardwareConfiguration config : configurations) {
         maximumCoresPerSocket = min(maximumCoresPerSocket, config.getMaximumCoresPerSocket());
      }
   }

   /**
    * With members at 4096 and 8192 MB, the composite maximum is 4096, which no member exceeds.
    */
   private void determineMaximumMemoryMb() {
      maximumMemoryMb = null;
      for (HardwareConfiguration config : configurations) {
         maximumMemoryMb = min(maximumMemoryMb, config.getMaximumMemoryMb());
      }
   }

   /**
    * A lower limit uses max: minimums of 4 and 32 MB give 32, so the result satisfies every
    * member.
    */
   private void determineMinimumMemoryMb() {
      minimumMemoryMb = null;
      for (HardwareConfiguration config : configurations) {
         minimumMemoryMb = max(minimumMemoryMb, config.getMinimumMemoryMb());
      }
   }

   private void determineDefaultMemoryMb() {
      // Starts from head and drops to null at the first tail member that differs, including one
      // that differs only by being null. With a single configuration, the head value is kept.
      defaultMemoryMb = head.getDefaultMemoryMb();

      for (HardwareConfiguration config : tail) {
         if (ObjectUtils.notEqual(defaultMemoryMb, config.getDefaultMemoryMb())) {
            defaultMemoryMb = null;
            break;
         }
      }
   }

   private void determineMaximumNumCpus() {
      maximumNumCpus = null;
      for (HardwareConfiguration config : configurations) {
         maximumNumCpus = min(maximumNumCpus, config.getMaximumNumCpus());
      }
   }

   /**
    * Seeds a LinkedHashSet from the first list so that the result keeps that list's order. It then
    * retains against each list in turn, the first one included, which changes nothing. For
    * example, [a, b, c] and [c, a] give [a, c]. Duplicates in the first list collapse to one
    * entry. The collection must be non-empty and hold non-null lists.
    */
   private static <T> List<T> intersect(Collection<List<T>> collectionOfLists) {
      List<T> firstList = collectionOfLists.iterator().next();
      Set<T> intersection = new LinkedHashSet<>(firstList);
      for (List<T> list : collectionOfLists) {
         intersection.retainAll(list);
      }

      return new ArrayList<>(intersection);
   }

   private void determineNetworkAdapterTypes() {
      Collection<List<NetworkAdapterType>> all = new ArrayList<>(configurations.size());
      for (HardwareConfiguration config : configurations) {
         all.add(config.getNetworkAdapterTypes());
      }
      networkAdapterTypes = intersect(all);
   }

   private void determineSupportedControllersForDisks() {
      Collection<List<DiskControllerType>> all = new ArrayList<>(configurations.size());
      for (HardwareConfiguration config : configurations) {
         all.add(config.getSupportedControllersForDisks());
      }
      supportedControllersForDisks = intersect(all);
   }

   private void determineSupportedControllersForDrives() {
      Collection<List<DiskControllerType>> all = new ArrayList<>(configurations.size());
      for (HardwareConfiguration config : configurations) {
         all.add(config.getSupportedControllersForDrives());
      }
      supportedControllersForDrives = intersect(all);
   }

   private void determineMinimumDiskControllerCount() {
      minimumDiskControllerCounts = new HashMap<>();

      // Iterates every known type rather than only the members' types. A type is stored only when
      // some member reports a minimum for it, and the largest reported minimum wins.
      for (DiskControllerType type : DiskControllerType.getAll()) {
         Integer minimum = null;
         for (HardwareConfiguration config : configurations) {
            Integer cur = config.getMinimumDiskControllerCount(type);
            minimum = max(minimum, cur);
         }

         if (minimum != null) {
            minimumDiskControllerCounts.put(type, minimum);
         }
      }
   }

   /**
    * For each type, the smallest member maximum is kept; for example, maxima of 4 and null give 4.
    * Types with no reported maximum are left out of the map.
    */
   private void determineMaximumDiskControllerCount() {
      maximumDiskControllerCounts = new HashMap<>();

      for (DiskControllerType type : DiskControllerType.getAll()) {
         Integer maximum = null;
         for (HardwareConfiguration config : configurations) {
            Integer cur = config.getMaximumDiskControllerCount(type);
            maximum = min(maximum, cur);
         }

         if (maximum != null) {
            maximumDiskControllerCounts.put(type, maximum);
         }
      }
   }

   private void determineMinimumNvmControllerCount() {
      minimumNvmControllerCounts = new HashMap<>();

      // Uses the same scheme as the disk controller minimum: the largest member minimum per NVM
      // type, stored only if some member reports one.
      for (NvmControllerType type : NvmControllerType.getAll()) {
         Integer minimum = null;
         for (HardwareConfiguration config : configurations) {
            Integer current = config.getMinimumNvmControllerCount(type);
            minimum = max(minimum, current);
         }
         if (minimum != null) {
            minimumNvmControllerCounts.put(type, minimum);
         }
      }
   }

   private void determineMaximumNvmControllerCount() {
      maximumNvmControllerCounts = new HashMap<>();

      // Keeps the smallest member maximum per NVM type; types that no member limits are not
      // stored.
      for (NvmControllerType type : NvmControllerType.getAll()) {
         Integer maximum = null;
         for (HardwareConfiguration config : configurations) {
            Integer current = config.getMaximumNvmControllerCount(type);
            maximum = min(maximum, current);
         }
         if (maximum != null) {
            maximumNvmControllerCounts.put(type, maximum);
         }
      }
   }

   /**
    * Only types with at least one sub type common to all members are stored;
    * getDiskControllerSubTypes returns an empty list for the others.
    */
   private void determineDiskControllerTypeToSubTypes() {
      diskControllerTypeToSubTypes = new HashMap<>();

      for (DiskControllerType type : DiskControllerType.getAll()) {
         Collection<List<DiskControllerSubType>> all = new ArrayList<>(configurations.size());
         for (HardwareConfiguration configuration : configurations) {
            List<DiskControllerSubType> cur = configuration.getDiskControllerSubTypes(type);
            all.add(cur);
         }

         List<DiskControllerSubType> intersection = intersect(all);
         if (intersection.size() > 0) {
            diskControllerTypeToSubTypes.put(type, intersection);
         }
      }
   }

   /**
    * Unlike intersect, this seeds from head, retains only against tail, and uses a HashSet, so the
    * order is lost; the sort restores an ascending list. For example, head slots {0, 1, 2} and a
    * tail member with {2, 0} give [0, 2].
    */
   private void determineValidSlots() {
      typeToValidSlots = new HashMap<>();

      for (DiskControllerType type : DiskControllerType.getAll()) {
         Collection<Integer> forHead = head.getValidSlots(type);
         Set<Integer> intersection = new HashSet<>(forHead);
         for (HardwareConfiguration config : tail) {
            Collection<Integer> cur = config.getValidSlots(type);
            intersection.retainAll(cur);
         }

         if (intersection.size() > 0) {
            List<Integer> asList = new ArrayList<>(intersection);
            Collections.sort(asList);
            typeToValidSlots.put(type, asList);
         }
      }
   }

   private void determineRecommendedUSBController() {
      // A member's null recommendation counts as its own set entry. If every member returns null,
      // the result is null. A null mixed with a real value makes the set larger than one.
      Set<String> usbControllerSet = new HashSet<>();
      for (HardwareConfiguration config : configurations) {
         usbControllerSet.add(config.getRecommendedUSBController());
      }

      // The recommended USB controller is kept only if it is the same across all hardware configurations;
      // otherwise EHCI is used.
      if (usbControllerSet.size() == 1) {
         recommendedUSBController = usbControllerSet.iterator().next();
      } else {
         recommendedUSBController = RasdToUSBControllerType.getToRasdUSBControllerType(USBControllerType.EHCI);
      }
   }

   private void determineVbsSupported() {
      // Starts true and ANDs in each member, so one member without VBS support makes the composite
      // unsupported. Once the value is false, the short-circuit stops calling getVbsSupported on
      // the remaining members.
      vbsSupported = true;
      for (HardwareConfiguration config : configurations) {
         vbsSupported = vbsSupported && config.getVbsSupported();
      }
   }

   @Override
   public Integer getMaximumFloppyCount() {
      return maximumFloppyCount;
   }

   @Override
   public Integer getMaximumCoresPerSocket() {
      return maximumCoresPerSocket;
   }

   @Override
   public Integer getMinimumMemoryMb() {
      return minimumMemoryMb;
   }

   @Override
   public Integer getMaximumMemoryMb() {
      return maximumMemoryMb;
   }

   @Override
   public Integer getDefaultMemoryMb() {
      return defaultMemoryMb;
   }

   @Override
   public Integer getMaximumNumCpus() {
      return maximumNumCpus;
   }

   @Override
   public List<NetworkAdapterType> getNetworkAdapterTypes() {
      return networkAdapterTypes;
   }

   /**
    * Returns null for types that no member gave a minimum for, because such types are never put in
    * the map.
    */
   @Override
   public Integer getMinimumDiskControllerCount(DiskControllerType type) {
      return minimumDiskControllerCounts.get(type);
   }

   @Override
   public Integer getMaximumDiskControllerCount(DiskControllerType type) {
      return maximumDiskControllerCounts.get(type);
   }

   @Override
   public List<DiskControllerSubType> getDiskControllerSubTypes(DiskControllerType type) {
      List<DiskControllerSubType> subTypes = diskControllerTypeToSubTypes.get(type);
      if (subTypes != null) {
         return subTypes;
      }
      return Collections.emptyList();
   }

   @Override
   public String getRecommendedUSBController() {
      return recommendedUSBController;
   }

   @Override
   public boolean getVbsSupported() {
      return vbsSupported;
   }

   @Override
   public List<DiskControllerType> getSupportedControllersForDisks() {
      return supportedControllersForDisks;
   }

   @Override
   public List<DiskControllerType> getSupportedControllersForDrives() {
      return supportedControllersForDrives;
   }

   @Override
   public Integer getMinimumNvmControllerCount(NvmControllerType type) {
      return minimumNvmControllerCounts.get(type);
   }

   @Override
   public Integer getMaximumNvmControllerCount(NvmControllerType type) {
      return maximumNvmControllerCounts.get(type);
   }

   /**
    * Returns an empty set for types with no common slot; otherwise it returns the sorted list
    * built in determineValidSlots.
    */
   @Override
   public Collection<Integer> getValidSlots(DiskControllerType type) {
      Collection<Integer> validSlots = typeToValidSlots.get(type);
      if (validSlots != null) {
         return validSlots;
      }
      return Collections.emptySet();
   }

   @Override
   public String toString() {
      // Prints the member configurations, not the combined values.
      return configurations.toString();
   }
}
