// Stand-in for the vCDE diagnostics collector com.vmware.vsphere.vcde.diagnostics.impl.DiagnosticsValueCollector (written from this project's calls).
package com.vmware.vsphere.vcde.diagnostics.impl;

import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;

import org.json.JSONObject;

/** Collects the metrics of all diagnostics loggers. */
public final class DiagnosticsValueCollector {

   private static final DiagnosticsValueCollector INSTANCE = new DiagnosticsValueCollector();

   private DiagnosticsValueCollector() {
   }

   public static DiagnosticsValueCollector getInstance() {
      return INSTANCE;
   }

   /** {"logger key": {"metric": "value", ...}, ...} */
   public String getDiagnosticValuesAsJsonString() {
      JSONObject json = new JSONObject();
      DiagnosticsLoggerFactory.getInstance().getLoggers()
            .forEach((key, logger) -> json.put(key, new JSONObject(logger.getMetrics())));
      return json.toString();
   }
}
