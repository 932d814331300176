// Stand-in for the activity toolkit type com.vmware.vcloud.activity.toolkit.simple.Phase (written from this project's calls).
package com.vmware.vcloud.activity.toolkit.simple;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The recorded call of a phase method (made on a {@link Phases} proxy), to be run on the real
 * activity once the futures it waits for are done and its delay has passed. The phase returned by
 * finish() marks the end of the activity.
 */
public final class Phase {

   static final Phase FINISHED = new Phase(null, null, 0);

   private final Method method;
   private final Object[] args;
   private final long delayMs;

   Phase(Method method, Object[] args, long delayMs) {
      this.method = method;
      this.args = args;
      this.delayMs = delayMs;
   }

   /** The same call, run no earlier than the given time after the previous phase ended. */
   public Phase delayInMs(long delay) {
      return new Phase(method, args, delay);
   }

   long getDelayMs() {
      return delayMs;
   }

   Phase invoke(SimpleActivity<?> activity) throws Throwable {
      method.setAccessible(true);
      try {
         return (Phase) method.invoke(activity, args);
      } catch (InvocationTargetException e) {
         throw e.getCause();
      }
   }

   @Override
   public String toString() {
      if (method == null) {
         return "finish";
      }
      String call = method.getName() + "(" + Arrays.toString(args).replaceAll("^\\[|\\]$", "") + ")";
      return delayMs > 0 ? call + " after " + delayMs + " ms" : call;
   }
}
