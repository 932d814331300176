// Stand-in for the activity toolkit type com.vmware.vcloud.activity.events.ActivityEventListener (written from this project's calls).
package com.vmware.vcloud.activity.events;

public interface ActivityEventListener {
   void onActivityEvent(Object eventEmitter, ActivityEvent event);
}
