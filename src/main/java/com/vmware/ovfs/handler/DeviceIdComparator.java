/*
 * Orders device id strings by device name, then major number, then minor number, each parsed by
 * DeviceIdUtils.
 */
package com.vmware.ovfs.handler;

import java.util.Comparator;

import org.apache.commons.lang3.builder.CompareToBuilder;

public class DeviceIdComparator implements Comparator<String> {
   private static final DeviceIdComparator INSTANCE = new DeviceIdComparator();

   @Override
   public int compare(String s1, String s2) {
      String name1 = DeviceIdUtils.getDeviceName(s1);
      String name2 = DeviceIdUtils.getDeviceName(s2);
      int major1 = DeviceIdUtils.getMajor(s1);
      int minor1 = DeviceIdUtils.getMinor(s1);
      int major2 = DeviceIdUtils.getMajor(s2);
      int minor2 = DeviceIdUtils.getMinor(s2);
      // CompareToBuilder stops at the first field that differs, so ids with equal names are
      // ordered by major, and minor decides only when majors also match.
      return new CompareToBuilder()
            .append(name1, name2)
            .append(major1, major2)
            .append(minor1, minor2)
            .toComparison();
   }

   /**
    * One shared instance suffices because the comparator holds no state.
    */
   public static DeviceIdComparator getInstance() {
      return INSTANCE;
   }
}
