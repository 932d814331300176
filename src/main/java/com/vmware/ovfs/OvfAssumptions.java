package com.vmware.ovfs;

/**
 * Class documenting various assumptions and gives a single location in the code to modify if these
 * assumptions change.
 *
 */
public class OvfAssumptions {

   /**
    * Selecting both a storage pod and a storage profile is not supported.
    */
   public static boolean isStoragePodAndProfileSelectionUnsupported() {
      // Always true. Callers branch on this method, so the rule can be changed here in one place.
      return true;
   }

   public static boolean isIgnoreIDEControllers() {
      // IDE controllers are ignored
      return true;
   }

   /**
    * This method has no runtime effect. Calls to it only mark code that relies on the assumption
    * named.
    */
   public static void assertNoEnvironmentBrowserMeansNoHostsInCluster() {
   }

   /**
    * VM capabilities are limited to the operating mode of the lowest host in the cluster.
    */
   public static void assertLimitCapabilitiesToLowestHost() {
   }

}
