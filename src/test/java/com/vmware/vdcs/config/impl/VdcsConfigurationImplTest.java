/*
 * Reads and changes the configuration service's settings through the shared host, setting the
 * export session timeout back to 60 in a finally block so later tests in the run see it unchanged.
 */
package com.vmware.vdcs.config.impl;

import static com.vmware.vapi.host.SharedHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class VdcsConfigurationImplTest {

   private static final String KEY = "\"OVF_EXPORT_SESSION_TIMEOUT\"";

   @Test
   void settingsAreListedReadAndSetWithinTheirDefinedRange() {
      JSONObject all = run("vdcsConfigurationImpl list []").getJSONObject("result");
      assertEquals("60", all.getString("ovf.import.session.timeout.minutes"));
      assertEquals(2, all.length());
      try {
         run("vdcsConfigurationImpl set [" + KEY + ", \"5\"]");
         assertEquals(5, run("vdcsConfigurationImpl getInt [" + KEY + "]").getInt("result"));
         assertEquals(5L, run("vdcsConfigurationImpl getLong [" + KEY + "]").getLong("result"));
         // 4 and 61 lie just outside the accepted values 5 and 60, and a non-number is refused the
         // same way.
         for (String bad : new String[] { "4", "61", "ten" }) {
            assertEquals("IllegalArgumentException",
                  run("vdcsConfigurationImpl set [" + KEY + ", \"" + bad + "\"]").getJSONObject("error").getString("type"));
         }
         // Refused sets leave the earlier value 5 in place.
         assertEquals("5", run("vdcsConfigurationImpl get [" + KEY + "]").getString("result"));
      } finally {
         run("vdcsConfigurationImpl set [" + KEY + ", \"60\"]");
      }
   }
}
