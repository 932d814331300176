// Stand-in for the activity toolkit type com.vmware.vcloud.activity.events.ExceptionActivityEvent (written from this project's calls).
package com.vmware.vcloud.activity.events;

/** Tells that an activity failed. */
public class ExceptionActivityEvent extends ActivityEvent {

   private static final long serialVersionUID = 1L;

   private final Throwable exception;

   public ExceptionActivityEvent(Object source, Throwable exception) {
      super(source);
      this.exception = exception;
   }

   public Throwable getException() {
      return exception;
   }
}
