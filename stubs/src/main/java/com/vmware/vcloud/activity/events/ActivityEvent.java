// Stand-in for the activity toolkit type com.vmware.vcloud.activity.events.ActivityEvent (written from this project's calls).
package com.vmware.vcloud.activity.events;

import java.util.EventObject;

public class ActivityEvent extends EventObject {

   private static final long serialVersionUID = 1L;

   private final long timestamp = System.currentTimeMillis();

   public ActivityEvent(Object source) {
      super(source);
   }

   public long getTimestamp() {
      return timestamp;
   }
}
