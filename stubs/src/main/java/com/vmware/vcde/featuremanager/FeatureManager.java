// Stand-in for the vCDE feature manager com.vmware.vcde.featuremanager.FeatureManager (written from this project's calls).
package com.vmware.vcde.featuremanager;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Which features are switched on; all are on unless switched off. */
public class FeatureManager {

   private final Set<Feature> enabled = Collections.synchronizedSet(EnumSet.allOf(Feature.class));

   public boolean isEnabled(Feature feature) {
      return enabled.contains(feature);
   }

   public void setEnabled(Feature feature, boolean on) {
      if (on) {
         enabled.add(feature);
      } else {
         enabled.remove(feature);
      }
   }
}
