package com.vmware.ovfs.activities.events;

import com.vmware.vcloud.activity.events.ActivityEvent;

/**
 * Carries one named intermediate result. The value is stored as passed, so a null result stays
 * null for listeners.
 */
public class IntermediateResultActivityEvent<V> extends ActivityEvent {

   private static final long serialVersionUID = 1L;
   private final String resultName;
   private final V result;

   /**
    * Construct a new activity event with the specified arguments.
    *
    * @param source The object on which the Event initially occurred
    */
   public IntermediateResultActivityEvent(Object source,
         String resultName,
         V result) {
      super(source);
      this.resultName = resultName;
      this.result = result;
   }

   public String getResultName() {
      return resultName;
   }

   public V getResult() {
      return result;
   }

}
