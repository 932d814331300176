/*
 * Event that asks for a piece of state. Besides its source, it holds the listener that should
 * receive the answer, the name to file that answer under, and an event name with its arguments.
 * Every value is set once in the constructor and read back through getters. toString gives a
 * bracketed one-line summary for logs.
 */
package com.vmware.ovfs.activities.events;

import com.vmware.vcloud.activity.events.ActivityEvent;
import com.vmware.vcloud.activity.events.ActivityEventListener;

import java.util.Date;

public class RequestStateActivityEvent extends ActivityEvent {

   private static final long serialVersionUID = 1L;
   private final ActivityEventListener resultListener;
   private final String resultName;
   private final String eventName;
   private final Object[] eventArgs;

   public RequestStateActivityEvent(Object source,
         ActivityEventListener resultListener,
         String resultName,
         String eventName,
         Object ... eventArgs) {
      super(source);
      this.resultListener = resultListener;
      this.resultName = resultName;
      this.eventName = eventName;
      // The varargs array is stored as passed, so getArgs returns that same array. When a caller
      // gives no trailing arguments, Java supplies an empty array here.
      this.eventArgs = eventArgs;
   }

   public ActivityEventListener getResultListener() {
      return resultListener;
   }

   public String getResultName() {
      return resultName;
   }

   public String getName() {
      return eventName;
   }

   public Object[] getArgs() {
      return eventArgs;
   }

   @Override
   public String toString() {
      // The summary shows source, result name and event name, but not the arguments, and renders
      // the timestamp through Date, e.g. "[RequestStateActivityEvent[source=s, resultName=r,
      // eventName=e] submitted on <date>]".
      return new StringBuilder("[")
         .append(getClass().getSimpleName()).append("[")
         .append("source=").append(this.source).append(", ")
         .append("resultName=").append(this.resultName).append(", ")
         .append("eventName=").append(this.eventName).append("]")
         .append(" submitted on ").append(new Date(getTimestamp()).toString())
         .append("]").toString();
   }

}
