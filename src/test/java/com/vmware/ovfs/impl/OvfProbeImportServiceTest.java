/*
 * Drives a probe import session through the shared host: it is created from a library item with no
 * target, awaited until it reaches the parameter-selection state, tried, refused by the ordinary
 * import service's instantiate, and finally deleted.
 */
package com.vmware.ovfs.impl;

import static com.vmware.vapi.host.SharedHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A probe session reads the package without a target: it offers the parameters but cannot be instantiated. */
class OvfProbeImportServiceTest {

   @Test
   void aProbeSessionIsQueriedAndTriedButNotInstantiated() throws Exception {
      // The session id comes back as the bare result string, and every later call is keyed by it.
      String id = run("ovfProbeImportService createProbeImportSession [null, {\"_type\":"
            + "\"com.vmware.vcenter.ovf.ImportSessionTypes.CreateSpec\",\"importFlags\":[],"
            + "\"sourceType\":\"CONTENT_LIBRARY_SOURCE\",\"contentLibraryItem\":\""
            + OvfLibraryItemDeployTest.item("web-vm") + "\"}]").getString("result");
      // await is shared with the import service test and waits on the named service until the
      // session shows this state.
      JSONObject info = OvfImportServiceTest.await("ovfProbeImportService", id, "PROBE_IMPORT_SELECTING_OVF_PARAMS");
      assertEquals("PROBE_IMPORT_SELECTING_OVF_PARAMS", info.getString("state"), info.toString());

      JSONObject tried = run("ovfProbeImportService tryInstantiate [\"" + id + "\", []]").getJSONObject("result");
      assertEquals("web-vm", tried.getJSONArray("parameters").getJSONObject(0).getString("name"));
      // The probe session's id passed to ovfImportService instantiate answers Unsupported.
      assertEquals("Unsupported", run("ovfImportService instantiate [\"" + id + "\", []]").getJSONObject("error")
            .getString("type"));

      // delete answers a JSON null result; a get afterwards gives NotFound.
      assertEquals(JSONObject.NULL, run("ovfProbeImportService delete [\"" + id + "\"]").get("result"));
      assertEquals("NotFound", run("ovfProbeImportService get [\"" + id + "\"]").getJSONObject("error")
            .getString("type"));
   }
}
