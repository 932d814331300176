// Stand-in for the vCDE diagnostics logger com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger (written from this project's calls).
package com.vmware.vsphere.vcde.diagnostics;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Named counters (and named values, e.g. the API name of a profiled call) of one component. */
public class DiagnosticsLogger {

   private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
   private final Map<String, String> values = new ConcurrentHashMap<>();

   public void increment(String key, Unit unit) {
      counters.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
   }

   public void setValue(String key, String value) {
      values.put(key, value);
   }

   /** The counters and values by name, as text. */
   public Map<String, String> getMetrics() {
      Map<String, String> metrics = new TreeMap<>(values);
      counters.forEach((key, value) -> metrics.put(key, String.valueOf(value.get())));
      return metrics;
   }
}
