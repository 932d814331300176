/*
 * Parses and builds device ids made of a name, a major number and an optional colon plus minor
 * number, such as ide0:1. The parsing methods read the name and major from the text before the
 * first colon and the minor from the text after it, and the builders put those parts back
 * together. NOT_FOUND marks an absent number and INVALID marks a minor that is not a number; both
 * are negative, so isValid rejects them.
 */
package com.vmware.ovfs.handler;

import com.vmware.vcloud.activity.logging.Logger;
import com.vmware.vcloud.activity.logging.helper.LoggerHelper;

import org.apache.commons.lang3.StringUtils;

class DeviceIdUtils {
   private static final Logger logger = LoggerHelper.getLogger(DeviceIdUtils.class);

   public static final int NOT_FOUND = -1;
   public static final int INVALID = -2;
   public static final String DELIMITER = ":";

   /**
    * Scans back over the trailing digits, so "ide12" gives 12, and returns NOT_FOUND when the
    * string does not end in a digit.
    */
   private static int getSuffixNumber(String str) {
      int indexBeforeNumber = str.length() - 1;
      while (indexBeforeNumber >= 0 && Character.isDigit(str.charAt(indexBeforeNumber))) {
         indexBeforeNumber--;
      }

      int indexBeginNumber = indexBeforeNumber + 1;
      if (indexBeginNumber == str.length()) {
         return NOT_FOUND;
      }

      String suffixNumberString = str.substring(indexBeginNumber);
      return Integer.parseInt(suffixNumberString);
   }

   private static String getMajorPart(String deviceId) {
      if (deviceId.contains(DELIMITER)) {
         return StringUtils.substringBefore(deviceId, DELIMITER);
      } else {
         return deviceId;
      }
   }

   public static String getDeviceName(String deviceId) {
      String majorPart = getMajorPart(deviceId);
      int indexBeforeNumber = majorPart.length() - 1;
      while (indexBeforeNumber >= 0 && Character.isDigit(majorPart.charAt(indexBeforeNumber))) {
         indexBeforeNumber--;
      }
      // Reached when the major part is empty or all digits, so there is no name.
      if (indexBeforeNumber < 0) {
         return "";
      }
      return majorPart.substring(0, indexBeforeNumber + 1);
   }

   public static int getMajor(String deviceId) {
      return getSuffixNumber(getMajorPart(deviceId));
   }

   public static int getMinor(String deviceId) {
      if (deviceId.contains(DELIMITER)) {
         // Only the text after the first colon counts, so "ide0:1:2" yields "1:2", which fails to
         // parse and gives INVALID.
         String suffix = StringUtils.substringAfter(deviceId, DELIMITER);
         try {
            return Integer.parseInt(suffix);
         } catch (NumberFormatException e) {
            logger.warn(e, "Unexpected suffix '{0}' in device id '{1}'", suffix, deviceId);
            return INVALID;
         }
      } else {
         return NOT_FOUND;
      }
   }

   public static boolean isValid(int minorOrMajor) {
      return minorOrMajor >= 0 ? true : false;
   }

   public static String getParentDeviceId(String childDeviceId) {
      return StringUtils.substringBefore(childDeviceId, DELIMITER);
   }

   public static String getDeviceId(String prefix, int major) {
      // getDeviceId("ide", 0) gives "ide0"; a null prefix becomes the text "null" through
      // String.valueOf.
      return new StringBuilder(String.valueOf(prefix)).append(major).toString();
   }

   public static String getChildDeviceId(String parentDeviceId, int minor) {
      return new StringBuilder(String.valueOf(parentDeviceId)).append(DELIMITER).append(minor).toString();
   }
}
