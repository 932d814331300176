// Stand-in for the vAPI binding provider interface com.vmware.vdcs.diagnostics.VdcDiagnosticServiceProvider (written from this project's calls).
package com.vmware.vdcs.diagnostics;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vdcs.diagnostics.model.ApiCallDiagnostics;
import com.vmware.vdcs.diagnostics.model.SampledValue;
import java.util.List;
import java.util.Map;

public interface VdcDiagnosticServiceProvider {
   void testEcho(String msg, AsyncContext<VdcDiagnosticServiceTypes.TestResult> asyncContext);
   void testDatabaseConnectivity(AsyncContext<VdcDiagnosticServiceTypes.TestResult> asyncContext);
   void testVirtualCenterConnectivity(AsyncContext<VdcDiagnosticServiceTypes.TestResult> asyncContext);
   void testInventoryServiceConnectivity(AsyncContext<VdcDiagnosticServiceTypes.TestResult> asyncContext);
   void testComponentManagerConnectivity(AsyncContext<VdcDiagnosticServiceTypes.TestResult> asyncContext);
   void testActivityFramework(AsyncContext<VdcDiagnosticServiceTypes.TestResult> asyncContext);
   void test(String checkKey, Map<String, String> arguments, AsyncContext<VdcDiagnosticServiceTypes.TestResult> asyncContext);
   void listTests(AsyncContext<List<VdcDiagnosticServiceTypes.TestDescription>> asyncContext);
   void get(String opId, AsyncContext<ApiCallDiagnostics> asyncContext);
   void getForLogger(String loggerKey, AsyncContext<Map<String, String>> asyncContext);
   void clear(String opId, AsyncContext<Void> asyncContext);
   void clearAll(AsyncContext<Void> asyncContext);
   void list(AsyncContext<Map<String, SampledValue>> asyncContext);
   void getDiagnosticsValues(AsyncContext<String> asyncContext);
   void garbageCollect(AsyncContext<Void> asyncContext);
}
