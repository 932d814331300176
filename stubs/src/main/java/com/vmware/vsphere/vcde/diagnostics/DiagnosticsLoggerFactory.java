// Stand-in for the vCDE diagnostics registry com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory (written from this project's calls).
package com.vmware.vsphere.vcde.diagnostics;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The diagnostics loggers of the process, by key: a logger of a component type is kept under
 * "TYPE/name" (e.g. API_CALL_PROFILE/opId), the others under their own key.
 */
public final class DiagnosticsLoggerFactory {

   private static final DiagnosticsLoggerFactory INSTANCE = new DiagnosticsLoggerFactory();

   private final Map<String, DiagnosticsLogger> loggers = new ConcurrentHashMap<>();

   private DiagnosticsLoggerFactory() {
   }

   public static DiagnosticsLoggerFactory getInstance() {
      return INSTANCE;
   }

   public DiagnosticsLogger getLogger(ComponentType type, String name) {
      return getOrCreateLogger(type.name() + "/" + name);
   }

   public DiagnosticsLogger getOrCreateLogger(String key) {
      return loggers.computeIfAbsent(key, k -> new DiagnosticsLogger());
   }

   public void clearLogger(ComponentType type) {
      loggers.keySet().removeIf(key -> key.startsWith(type.name() + "/"));
   }

   public void clearLogger(ComponentType type, String name) {
      loggers.remove(type.name() + "/" + name);
   }

   /** All loggers by key, sorted. */
   public Map<String, DiagnosticsLogger> getLoggers() {
      return new TreeMap<>(loggers);
   }
}
