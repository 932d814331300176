package com.vmware.ovfs.hwconfig;

import org.springframework.stereotype.Component;

/**
 * This tracks current prefetches in order to avoid fetching the config multiple times.
 *
 */
@Component
public class CurrentPrefetches {

   /**
    * The builds for which we are currently getting the configs.
    */
   private final TimestampedSet<String> gettingConfigsForBuilds = new TimestampedSet<>("builds");

   /**
    * Whether to get the ESX config for the given build. This method returns true only once for the build before
    * {@link #doneGettingConfigForBuild(String)} is called.
    *
    * @param build The build to check
    * @return whether to get the ESX config for the given build
    */
   public boolean shouldGetConfigForBuild(String build) {
      // A caller that gets true is expected to call doneGettingConfigForBuild later, so that a
      // later prefetch of this build can be started again.
      return gettingConfigsForBuilds.putIfNotSet(build);
   }

   /**
    * Returns the active state for prefetching the ESX config for the given build
    *
    * @param build
    *    the build to check
    * @return
    *    the active state
    */
   public TimestampedSet.ActiveState getConfigForBuildState(String build) {
      return gettingConfigsForBuilds.get(build);
   }

   /**
    * Removes the build whose ESX config was downloaded from the set of current prefetches.
    *
    * @param build
    *    The build whose ESX config was downloaded.
    */
   public void doneGettingConfigForBuild(String build) {
      // After removal, the next shouldGetConfigForBuild call for this build returns true again.
      gettingConfigsForBuilds.remove(build);
   }
}
