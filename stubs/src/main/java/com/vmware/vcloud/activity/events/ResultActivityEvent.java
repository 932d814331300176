// Stand-in for the activity toolkit type com.vmware.vcloud.activity.events.ResultActivityEvent (written from this project's calls).
package com.vmware.vcloud.activity.events;

/** Tells that an activity completed. */
public class ResultActivityEvent extends ActivityEvent {

   private static final long serialVersionUID = 1L;

   public ResultActivityEvent(Object source) {
      super(source);
   }
}
