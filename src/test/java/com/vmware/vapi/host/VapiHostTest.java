package com.vmware.vapi.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VapiHostTest {
   private static VapiHost host;

   @BeforeAll
   static void start() {
      host = new VapiHost();
   }

   @AfterAll
   static void stop() {
      host.close();
   }

   @Test
   void badCommandsAreReportedAndTheHostGoesOn() {
      JSONObject missing = new JSONObject(host.run("noSuchService list []"));
      assertEquals("NoSuchBeanDefinitionException", missing.getJSONObject("error").getString("type"));
      JSONObject malformed = new JSONObject(host.run("justOneWord"));
      assertEquals("IllegalArgumentException", malformed.getJSONObject("error").getString("type"));
   }
}
