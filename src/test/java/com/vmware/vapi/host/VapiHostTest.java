/*
 * Checks that the host reports a bad command as an error object naming the exception type, and
 * still answers the next command.
 */
package com.vmware.vapi.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VapiHostTest {

   @Test
   void badCommandsAreReportedAndTheHostGoesOn() {
      // An unknown service name yields the bean lookup exception's type; a line with no operation
      // yields IllegalArgumentException.
      assertEquals("NoSuchBeanDefinitionException",
            SharedHost.run("noSuchService list []").getJSONObject("error").getString("type"));
      assertEquals("IllegalArgumentException", SharedHost.run("justOneWord").getJSONObject("error").getString("type"));
   }
}
