/*
 * Event that ties a failure to a named result: it pairs the name under which a result was expected
 * with the ExecutionException raised instead. Both values are fixed at construction and read back
 * through getters.
 */
package com.vmware.ovfs.activities.events;

import com.vmware.vcloud.activity.events.ActivityEvent;

import java.util.concurrent.ExecutionException;

public class IntermediateExceptionActivityEvent extends ActivityEvent {

   private static final long serialVersionUID = 1L;
   private final String resultName;
   private final ExecutionException executionException;

   public IntermediateExceptionActivityEvent(Object source,
         String resultName,
         ExecutionException executionException) {
      super(source);
      this.resultName = resultName;
      this.executionException = executionException;
   }

   public String getResultName() {
      return resultName;
   }

   public ExecutionException getExecutionException() {
      return executionException;
   }

}
