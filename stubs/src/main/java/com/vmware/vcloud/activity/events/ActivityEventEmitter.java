// Stand-in for the activity toolkit type com.vmware.vcloud.activity.events.ActivityEventEmitter (written from this project's calls).
package com.vmware.vcloud.activity.events;

public interface ActivityEventEmitter {
   void removeEventListener(ActivityEventListener listener);
}
