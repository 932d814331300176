// Stand-in for the activity toolkit utility com.vmware.vcloud.activity.toolkit.util.FibonacciRetryTool (written from this project's calls).
package com.vmware.vcloud.activity.toolkit.util;

/**
 * Retry delays growing like the Fibonacci series (step, step, 2 step, 3 step, 5 step, ...) as long
 * as the sum of the delays stays within the maximum total time.
 */
public class FibonacciRetryTool {

   private final long stepMs;
   private final long maxTotalMs;
   private long previous = 0;
   private long current = 1;
   private long totalMs = 0;

   public FibonacciRetryTool(long stepMs, long maxTotalMs) {
      this.stepMs = stepMs;
      this.maxTotalMs = maxTotalMs;
   }

   public boolean haveNextDelay() {
      return totalMs + current * stepMs <= maxTotalMs;
   }

   /** The next delay; counts it as used. */
   public long getNextDelayMillis() {
      if (!haveNextDelay()) {
         throw new IllegalStateException("No retry left within " + maxTotalMs + " ms");
      }
      long delay = current * stepMs;
      totalMs += delay;
      long next = previous + current;
      previous = current;
      current = next;
      return delay;
   }

   /** How many more delays fit within the maximum total time. */
   public int getRetryAttemptsLeft() {
      int left = 0;
      long total = totalMs;
      long a = previous;
      long b = current;
      while (total + b * stepMs <= maxTotalMs) {
         total += b * stepMs;
         long next = a + b;
         a = b;
         b = next;
         left++;
      }
      return left;
   }
}
