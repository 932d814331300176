/*
 * Serializable holder of a VM's storage profile ids: those of the VM home, plus, for each device,
 * its profile ids under its device key. The arrays are stored and returned as passed in, without
 * copies, so a caller changing an array changes this object too. toString prints nested arrays
 * through Arrays.toString, which shows a null array as "null".
 */
package com.vmware.vdcs.storagefabric.api;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The storage profiles of a virtual machine: those of the VM home and those of
 * each of its devices (by device key).
 */
public class ProfileConfigInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   /** The storage profiles of one device. */
   public static class DeviceProfileInfo implements Serializable {
      private static final long serialVersionUID = 1L;

      /**
       * Device key of the virtual device, as taken from VirtualDevice.getKey by the storage
       * fabric, so entries can be matched to the VM's devices.
       */
      private final int key;
      private final String[] profile;

      public DeviceProfileInfo(int key, String[] profile) {
         this.key = key;
         this.profile = profile;
      }

      public int getKey() {
         return key;
      }

      public String[] getProfile() {
         return profile;
      }

      @Override
      public String toString() {
         return "DeviceProfileInfo[key=" + key + ", profile=" + Arrays.toString(profile) + "]";
      }
   }

   /**
    * Profile ids of the VM home, apart from any per-device profiles.
    */
   private final String[] profile;
   private final DeviceProfileInfo[] deviceProfile;

   public ProfileConfigInfo(String[] profile, DeviceProfileInfo[] deviceProfile) {
      this.profile = profile;
      this.deviceProfile = deviceProfile;
   }

   public String[] getProfile() {
      return profile;
   }

   public DeviceProfileInfo[] getDeviceProfile() {
      return deviceProfile;
   }

   @Override
   public String toString() {
      return "ProfileConfigInfo[profile=" + Arrays.toString(profile) + ", deviceProfile="
            + Arrays.toString(deviceProfile) + "]";
   }
}
