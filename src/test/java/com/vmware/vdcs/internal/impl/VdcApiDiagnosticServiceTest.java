/*
 * Runs the diagnostic service through the shared host: its connectivity checks, its keyed test
 * handlers, and the profiles it keeps for calls made with an operation id. Order within a method
 * matters: hwConfigsSanity must run before the two cache checks, and a profile exists only after a
 * call tagged with its id.
 */
package com.vmware.vdcs.internal.impl;

import static com.vmware.vapi.host.SharedHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class VdcApiDiagnosticServiceTest {

   /**
    * No assertion guards a missing result, so an error answer surfaces as the JSON library's
    * exception instead.
    */
   private static JSONObject result(String command) {
      return run(command).getJSONObject("result");
   }

   @Test
   void connectivityTestsReachTheDatabaseAndVCenter() {
      assertTrue(result("vdcDiagnosticService testEcho [\"hi\"]").getBoolean("success"));
      assertTrue(result("vdcDiagnosticService testDatabaseConnectivity []").getBoolean("success"));
      JSONObject vc = result("vdcDiagnosticService testVirtualCenterConnectivity []");
      assertTrue(vc.getBoolean("success"), vc.toString());
      // The message names the endpoint the host reaches for its inventory.
      assertEquals("connected to vc @ https://127.0.0.1/sdk", vc.getString("msg"));
      assertEquals(4, run("vdcDiagnosticService listTests []").getJSONArray("result").length());
   }

   @Test
   void testRunsTheHandlerOfTheKeyAndReportsItsFailure() {
      String dc = "{\"DataCenterId\":\"Datacenter:datacenter-1\"}";
      assertTrue(result("vdcDiagnosticService test [\"monitorTask\", " + dc + "]").getBoolean("success"));
      // An unknown datacenter makes monitorTask report failure inside the result, not as an error.
      JSONObject missing = result("vdcDiagnosticService test [\"monitorTask\", {\"DataCenterId\":\"Datacenter:dc-0\"}]");
      assertFalse(missing.getBoolean("success"));
      // the sanity check prefetches the datacenter's hosts into the cache the two cache checks read
      run("vdcDiagnosticService test [\"hwConfigsSanity\", " + dc + "]");
      String host = "{\"hostId\":\"HostSystem:host-10\"}";
      assertTrue(result("vdcDiagnosticService test [\"hwConfigsCheckHasUpToDate\", " + host + "]").getBoolean("success"));
      JSONObject upToDate = result("vdcDiagnosticService test [\"hwConfigsCheckHasNotUpToDate\", " + host + "]");
      // The not-up-to-date check on a host whose entry is current answers with this message; its
      // success flag isn't checked.
      assertEquals("Was up to date wrt host HostSystem:host-10", upToDate.getString("msg"));

      // An unknown key is NotFound, while a known key given an argument it doesn't take is
      // IllegalArgumentException.
      assertEquals("NotFound", run("vdcDiagnosticService test [\"noSuchCheck\", {}]").getJSONObject("error").getString("type"));
      assertEquals("IllegalArgumentException",
            run("vdcDiagnosticService test [\"monitorTask\", {\"color\":\"red\"}]").getJSONObject("error").getString("type"));
   }

   @Test
   void profilesOfCallsWithAnOperationIdAreReadAndCleared() {
      // The @ prefix sets the operation id under which the call's profile is recorded.
      run("@diag-op-1 ovfExportFlagService list []");
      JSONObject profile = result("vdcDiagnosticService get [\"diag-op-1\"]");
      assertEquals("ovfExportFlagService.list", profile.getString("api_name"));
      // getDiagnosticsValues lists each recorded profile under API_CALL_PROFILE/ followed by its
      // id.
      assertTrue(run("vdcDiagnosticService getDiagnosticsValues []").getString("result")
            .contains("API_CALL_PROFILE/diag-op-1"));
      run("vdcDiagnosticService clear [\"diag-op-1\"]");
      assertEquals("NotFound", run("vdcDiagnosticService get [\"diag-op-1\"]").getJSONObject("error").getString("type"));

      run("@diag-op-2 ovfExportFlagService list []");
      // clearAll drops every profile without naming any.
      run("vdcDiagnosticService clearAll []");
      assertEquals("NotFound", run("vdcDiagnosticService get [\"diag-op-2\"]").getJSONObject("error").getString("type"));
   }
}
