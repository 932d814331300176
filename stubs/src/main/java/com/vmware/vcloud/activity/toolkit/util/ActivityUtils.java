// Stand-in for the activity toolkit utility com.vmware.vcloud.activity.toolkit.util.ActivityUtils (written from this project's calls).
package com.vmware.vcloud.activity.toolkit.util;

import java.net.URI;
import java.util.UUID;

public final class ActivityUtils {

   private ActivityUtils() {
   }

   /** A new unique id (a random UUID) for an activity handle or entity. */
   public static URI generateId() {
      return URI.create(UUID.randomUUID().toString());
   }
}
