/*
 * Runs sanity checks over a collection of hardware configurations and returns each problem found
 * as a plain message string; an empty result means nothing was flagged. check works on copies and
 * switches each copy to strict mode so conversion failures surface as ConvertException. It then
 * validates memory, CPU, floppy, network, disk controller, slot and supported-controller values
 * for each OS id. It also tracks whether any config supplied each kind of value, and adds a "None
 * had" message for each kind that no config did. Finally it gathers one OS id per distinct
 * VirtualHardwareOption and passes that map to validateScsiAssumption, whose SCSI findings are
 * appended last.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.ovf.hardware.DiskControllerSubType;
import com.vmware.ovf.hardware.DiskControllerType;
import com.vmware.ovf.hardware.NetworkAdapterType;
import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vim.vm.VirtualHardwareOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vim.vm.device.VirtualSCSIControllerOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Utility class to make sure hardware description is valid.
 */
public class HardwareConfigSanityTester {

   // Poor assumptions
   private static int MIN_NUM_OF_SCSI_DEVICES = 0;
   /**
    * A SCSI controller's device max passes if it equals any value in this set, so 15 or 64 pass
    * and 16 is reported. The device min, by contrast, must equal MIN_NUM_OF_SCSI_DEVICES exactly.
    */
   private static HashSet<Integer> MAX_NUMS_OF_SCSI_DEVICES = new HashSet<Integer>(Arrays.asList(15, 64));

   /*
    * Make copies of the configs, so that strictness can be toggled on them
    * without touching the originals.
    */
   private static Collection<ConfigOptionAsHardwareConfig> copy(
         final Collection<ConfigOptionAsHardwareConfig> originals) {
      // The list is sized to the input, and each element is the result of origin.copy(), so the
      // returned collection holds one copy per original in the order the originals were iterated.
      final Collection<ConfigOptionAsHardwareConfig> result =
            new ArrayList<ConfigOptionAsHardwareConfig>(originals.size());
      for (final ConfigOptionAsHardwareConfig origin : originals) {
         final ConfigOptionAsHardwareConfig copy = origin.copy();
         result.add(copy);
      }
      return result;
   }

   /**
    * For each distinct hardware option, checks that every SCSI controller option allows a minimum
    * of MIN_NUM_OF_SCSI_DEVICES devices, a maximum found in MAX_NUMS_OF_SCSI_DEVICES, and the same
    * controller unit number as the first SCSI option. Each mismatch becomes one message naming the
    * option's class and the OS id stored as the map value; options with no SCSI controllers yield
    * nothing.
    */
   private static Collection<String> validateScsiAssumption(
         Map<VirtualHardwareOption, String> distinctHwOptions) {
      final Collection<String> issues = new ArrayList<String>();
      for (Map.Entry<VirtualHardwareOption, String> entry : distinctHwOptions.entrySet()) {
         final VirtualHardwareOption hwOption = entry.getKey();
         final String osId = entry.getValue();

         final Collection<VirtualSCSIControllerOption> scsiControllerOptions =
               new ArrayList<VirtualSCSIControllerOption>();

         // Only options that are VirtualSCSIControllerOption instances are collected; all other
         // device options are ignored.
         for (final VirtualDeviceOption option : hwOption.getVirtualDeviceOption()) {
            if (option instanceof VirtualSCSIControllerOption) {
               scsiControllerOptions.add((VirtualSCSIControllerOption)option);
            }
         }

         final int numOfSCSI = scsiControllerOptions.size();
         if (numOfSCSI > 0) {
            // Every SCSI controller is compared against the first one
            final VirtualSCSIControllerOption first = scsiControllerOptions.iterator().next();
            final int firstScsiCtrlUnit = first.getScsiCtlrUnitNumber();

            // The first controller is included in this loop, so its own min and max are checked
            // too, while its unit number always matches itself. Example: unit numbers 7, 7, 8 give
            // one unit-number issue, for the third controller.
            for (final VirtualSCSIControllerOption each : scsiControllerOptions) {
               final IntOption devices = each.getDevices();

               // The simple class name is the only per-controller detail in the message, and it
               // shows which controller kind disagreed.
               final String className = each.getClass().getSimpleName();
               if (devices.getMin() != MIN_NUM_OF_SCSI_DEVICES) {
                  issues.add("Min devices on SCSI: " + className
                      + " disagree for " + osId
                      + ". Device min value is " + devices.getMin()
                      + ". Expect: " + MIN_NUM_OF_SCSI_DEVICES);
               }
               if (!MAX_NUMS_OF_SCSI_DEVICES.contains(devices.getMax())) {
                  issues.add("Max devices on SCSI: " + className
                      + " disagree for " + osId
                      + ". Device max value is " + devices.getMax()
                      + ". Expect one of: " + MAX_NUMS_OF_SCSI_DEVICES.toString());
               }
               final int scsiCtrlUnit = each.getScsiCtlrUnitNumber();
               if (scsiCtrlUnit != firstScsiCtrlUnit) {
                  issues.add("SCSI: " + className
                      + " ctrl unit number disagree for " + osId
                      + ". Device unit number is " + scsiCtrlUnit
                      + ". Expect: " + firstScsiCtrlUnit);
               }
            }
         }
      }
      return issues;
   }

   /**
    * Returns all issues found. An empty input leaves every any-flag false, so it yields the
    * fourteen "None had" messages and no SCSI issues. The originals are never switched to strict
    * mode, because only the copies are touched.
    */
   public static Collection<String> check(final Collection<ConfigOptionAsHardwareConfig> originals) {
      // Each any-flag becomes true once at least one config provides that value, so a kind of
      // value is reported missing only when no config in the whole collection had it.
      boolean anyHasMinimumMemory = false;
      boolean anyHasMaximumMemory = false;
      boolean anyHasDefaultMemory = false;
      boolean anyHasMaximumCoresPerSocket = false;
      boolean anyHasMaximumNumCpus = false;
      boolean anyHasMaximumFloppyCount = false;
      boolean anyHasNetworkAdapterTypes = false;
      boolean anyHasDiskControllerSubTypes = false;
      boolean anyHasMinimumDiskControllerCount = false;
      boolean anyHasMaximumDiskControllerCount = false;
      boolean anyHasPositiveMaxDiskControllerCount = false;
      boolean anyHasValidSlots = false;
      boolean anyHasControllersForDisks = false;
      boolean anyHasControllersForDrives = false;
      final Collection<String> issues = new ArrayList<String>();
      final Collection<ConfigOptionAsHardwareConfig> copies = copy(originals);

      // Keyed by hardware option, so configs sharing an equal option are SCSI-checked once, under
      // the OS id of the first config that had it.
      final Map<VirtualHardwareOption, String> distinctHardwareOptions =
            new HashMap<VirtualHardwareOption, String>();

      for (final ConfigOptionAsHardwareConfig copy : copies) {
         final String osId = copy.getOsId();
         // Check in strict mode, so conversion problems are reported
         copy.setStrict();
         // A ConvertException from any getter ends the remaining checks for this config only.
         // Later configs are still checked, and any-flags already set stay set.
         try {
            final Integer minimumMemoryMb = copy.getMinimumMemoryMb();
            if (minimumMemoryMb != null) {
               anyHasMinimumMemory = true;
               // Each comparison is guarded by a null check, because unboxing a null Integer would
               // throw NullPointerException.
               if ( minimumMemoryMb < 0 ) {
                  issues.add("Minimum memory is " + minimumMemoryMb + " on " + osId);
               }
            }
            final Integer maximumMemoryMb = copy.getMaximumMemoryMb();
            if (maximumMemoryMb != null) {
               anyHasMaximumMemory = true;
               if ( maximumMemoryMb < 0 ) {
                  issues.add("Maximum memory is " + maximumMemoryMb + " on " + osId);
               }
            }
            final Integer defaultMemoryMb = copy.getDefaultMemoryMb();
            if (defaultMemoryMb != null) {
               anyHasDefaultMemory = true;
               // Default memory must lie within min and max where these are known. For example,
               // min 512 with default 256 reports the first message, while a missing min skips
               // that check.
               if (minimumMemoryMb != null && minimumMemoryMb > defaultMemoryMb) {
                  issues.add("Minimum memory is " + minimumMemoryMb + " vs default " + defaultMemoryMb + " on " + osId);
               }
               if (maximumMemoryMb != null && maximumMemoryMb < defaultMemoryMb) {
                  issues.add("Maximum memory is " + maximumMemoryMb + " vs default " + defaultMemoryMb + " on " + osId);
               }
            }
            // This check sits outside the default block, so min above max is caught even when no
            // default exists; min 4096 with max 2048 gives one issue.
            if (minimumMemoryMb != null && maximumMemoryMb != null && minimumMemoryMb > maximumMemoryMb) {
               issues.add("Minimum memory is " + minimumMemoryMb + " vs max " + maximumMemoryMb + " on " + osId);
            }

            final Integer maximumCoresPerSocket = copy.getMaximumCoresPerSocket();
            if (maximumCoresPerSocket != null) {
               anyHasMaximumCoresPerSocket = true;
               // Cores per socket must be at least 1, while the other counts here only reject
               // negatives, so a value of 0 is an issue only for this field.
               if ( maximumCoresPerSocket < 1 ) {
                  issues.add("Maximum cores per socket is " + maximumCoresPerSocket + " on " + osId);
               }
            }

            final Integer maximumNumCpus = copy.getMaximumNumCpus();
            if (maximumNumCpus != null) {
               anyHasMaximumNumCpus = true;
               if ( maximumNumCpus < 0 ) {
                  issues.add("Maximum number of CPUs is " + maximumNumCpus + " on " + osId);
               }
            }

            final Integer maximumFloppyCount = copy.getMaximumFloppyCount();
            if (maximumFloppyCount != null) {
               anyHasMaximumFloppyCount = true;
               if ( maximumFloppyCount < 0 ) {
                  issues.add("Maximum floppy count is " + maximumFloppyCount + " on " + osId);
               }
            }

            final List<NetworkAdapterType> networkAdapterTypes = copy.getNetworkAdapterTypes();
            // A list containing nulls still counts as having adapter types, and each null entry
            // then adds its own issue.
            if (networkAdapterTypes.size() > 0) {
               anyHasNetworkAdapterTypes = true;
               for (final NetworkAdapterType networkAdapterType : networkAdapterTypes) {
                  if (networkAdapterType == null) {
                     issues.add("Null network type on " + osId);
                  }
               }
            }

            // Every known controller type is examined, not only the supported ones, so subtypes,
            // counts and slots are validated for every type the config reports.
            for (final DiskControllerType diskControllerType : DiskControllerType.values()) {
               final Collection<DiskControllerSubType> subTypes =
                     copy.getDiskControllerSubTypes(diskControllerType);
               if (subTypes.size() > 0) {
                  anyHasDiskControllerSubTypes = true;
                  for (final DiskControllerSubType subType : subTypes) {
                     if (subType == null) {
                        issues.add("Null disk sub-type on " + osId);
                     }
                  }
               }

               final Integer minimumDiskControllerCount = copy.getMinimumDiskControllerCount(diskControllerType);
               if (minimumDiskControllerCount != null) {
                  anyHasMinimumDiskControllerCount = true;
                  if (minimumDiskControllerCount < 0) {
                     issues.add("Minimum count for " + diskControllerType + " is " + minimumDiskControllerCount + " on " + osId);
                  }
               }
               final Integer maximumDiskControllerCount = copy.getMaximumDiskControllerCount(diskControllerType);
               if (maximumDiskControllerCount != null) {
                  anyHasMaximumDiskControllerCount = true;
                  if (maximumDiskControllerCount < 0) {
                     issues.add("Maximum count for " + diskControllerType + " is " + maximumDiskControllerCount + " on " + osId);
                  }
                  // A max of 0 counts as having a max but not as positive, so if every reported
                  // max across all configs is 0, the "positive max" issue is added.
                  if (maximumDiskControllerCount > 0) {
                     anyHasPositiveMaxDiskControllerCount = true;
                  }
               }
               // Example: min 2 and max 1 for the same type gives one "vs max" issue; if either
               // count is missing, the check is skipped.
               if (minimumDiskControllerCount != null &&
                   maximumDiskControllerCount != null &&
                   minimumDiskControllerCount > maximumDiskControllerCount) {
                  issues.add("Minimum count for " + diskControllerType + " is " + minimumDiskControllerCount + " vs max " + maximumDiskControllerCount + " on " + osId);
               }

               final Collection<Integer> validSlots = copy.getValidSlots(diskControllerType);
               if (validSlots.size() > 0) {
                  anyHasValidSlots = true;
                  // Null and negative slots are reported separately, and slot 0 is accepted.
                  for (final Integer slot : validSlots) {
                     if (slot == null) {
                        issues.add("Null valid slot for " + diskControllerType + " on " + osId);
                     } else if (slot < 0) {
                        issues.add("Negative valid slot " + slot + " for " + diskControllerType + " on " + osId);
                     }
                  }
               }
            }

            final Collection<DiskControllerType> forDisks = copy.getSupportedControllersForDisks();
            if (forDisks.size() > 0) {
               anyHasControllersForDisks = true;
               for (final DiskControllerType diskControllerType : forDisks) {
                  if (diskControllerType == null) {
                     issues.add("Null disk-type for " + osId);
                  }
               }
            }

            final Collection<DiskControllerType> forDrives = copy.getSupportedControllersForDrives();
            if (forDrives.size() > 0) {
               anyHasControllersForDrives = true;
               for (final DiskControllerType diskControllerType : forDrives) {
                  if (diskControllerType == null) {
                     issues.add("Null drive-type for " + osId);
                  }
               }
            }

            // The set merges disk and drive controller types, so a type listed in both is checked,
            // and reported, only once.
            final Collection<DiskControllerType> unionOfDiskCtrlTypes = new HashSet<DiskControllerType>();
            unionOfDiskCtrlTypes.addAll(forDisks);
            unionOfDiskCtrlTypes.addAll(forDrives);
            for (final DiskControllerType ctrlType : unionOfDiskCtrlTypes) {
               final Collection<DiskControllerSubType> subTypes =
                     ctrlType.getSubTypes();
               // A config must list at least one subtype only for types that define subtypes of
               // their own; a type with no subtypes passes regardless.
               if (subTypes.size() > 0) {
                  final List<DiskControllerSubType> supportedSubTypes =
                        copy.getDiskControllerSubTypes(ctrlType);
                  if (supportedSubTypes.isEmpty()) {
                     issues.add("No subtypes of " + ctrlType + " for " + osId);
                  }
               }
            }
         } catch (final ConfigOptionAsHardwareConfig.ConvertException e) {
            // The exception's message is reported with the OS id appended instead of being
            // rethrown, so one bad config does not hide issues in the others.
            final String message = e.getMessage();
            issues.add(message + " on " + osId);
         } finally {
            // Strict mode is cleared whether or not the checks threw, so the copy leaves strict
            // mode even after a ConvertException.
            copy.unsetStrict();
         }
         // This line is reached for every config, including those whose checks threw, so each
         // config's hardware option still takes part in the SCSI checks.
         final VirtualHardwareOption hardwareOption = copy.getHardwareOption();
         // Only the first OS id per option is kept; later configs with an equal option do not
         // replace it.
         if (!distinctHardwareOptions.containsKey(hardwareOption)) {
            distinctHardwareOptions.put(hardwareOption, osId);
         }
      }
      // These messages cover the whole collection, so each appears at most once no matter how many
      // configs lacked the value.
      if (!anyHasMinimumMemory) {
         issues.add("None had minimum memory");
      }
      if (!anyHasMaximumMemory) {
         issues.add("None had maximum memory");
      }
      if (!anyHasDefaultMemory) {
         issues.add("None had default memory");
      }
      if (!anyHasMaximumCoresPerSocket) {
         issues.add("None had maximum cores per socket");
      }
      if (!anyHasMaximumNumCpus) {
         issues.add("None had maximum number of CPUs");
      }
      if (!anyHasMaximumFloppyCount) {
         issues.add("None had maximum number of floppies");
      }
      if (!anyHasNetworkAdapterTypes) {
         issues.add("None had network adapter types");
      }
      if (!anyHasDiskControllerSubTypes) {
         issues.add("None had disk controller sub-types");
      }
      if (!anyHasMinimumDiskControllerCount) {
         issues.add("None had minimum disk controller count");
      }
      if (!anyHasMaximumDiskControllerCount) {
         issues.add("None had maximum disk controller count");
      }
      if (!anyHasPositiveMaxDiskControllerCount) {
         issues.add("None had positive max disk controller count");
      }
      if (!anyHasValidSlots) {
         issues.add("None had valid slots");
      }
      if (!anyHasControllersForDisks) {
         issues.add("None had controllers for disks");
      }
      if (!anyHasControllersForDrives) {
         issues.add("None had controllers for drives");
      }

      // Confirm that the assumptions about SCSI controllers hold across the distinct hardware options.
      final Collection<String> scsiAssumptionIssues =
            validateScsiAssumption(distinctHardwareOptions);
      issues.addAll(scsiAssumptionIssues);

      return issues;
   }
}
