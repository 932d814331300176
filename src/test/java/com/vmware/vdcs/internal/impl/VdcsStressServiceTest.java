/*
 * Covers the stress service's boolean settings and its cache actions, checking the hardware config
 * cache both through diagnostic checks and directly through its bean. The stall setting goes back
 * to false in a finally block, and the second test leaves the cache empty.
 */
package com.vmware.vdcs.internal.impl;

import static com.vmware.vapi.host.SharedHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.ovfs.hwconfig.HardwareConfigCache;
import com.vmware.vapi.host.SharedHost;

import org.junit.jupiter.api.Test;

class VdcsStressServiceTest {

   private static final String STALL = "\"ovf.export_session.stall.on.exporting\"";

   /**
    * Runs a diagnostic check by key and returns its success flag; an error answer throws from
    * getJSONObject.
    */
   private static boolean check(String key, String args) {
      return run("vdcDiagnosticService test [\"" + key + "\", " + args + "]").getJSONObject("result")
            .getBoolean("success");
   }

   @Test
   void theExportStallSettingIsRegisteredAndSet() {
      assertFalse(run("vdcsStressService get [" + STALL + "]").getBoolean("result"));
      try {
         run("vdcsStressService set [" + STALL + ", \"true\"]");
         assertTrue(run("vdcsStressService get [" + STALL + "]").getBoolean("result"));
      } finally {
         run("vdcsStressService set [" + STALL + ", \"false\"]");
      }
      assertEquals("IllegalArgumentException",
            run("vdcsStressService get [\"no.such.setting\"]").getJSONObject("error").getString("type"));
   }

   @Test
   void theCacheListenersInvalidateAndClearTheHardwareConfigCache() {
      HardwareConfigCache cache = SharedHost.get().getContext().getBean(HardwareConfigCache.class);
      String host = "{\"hostId\":\"HostSystem:host-10\"}";
      // The sanity check first fills the cache for the datacenter's hosts, so the up-to-date check
      // on host-10 can pass.
      run("vdcDiagnosticService test [\"hwConfigsSanity\", {\"DataCenterId\":\"Datacenter:datacenter-1\"}]");
      assertTrue(check("hwConfigsCheckHasUpToDate", host));

      // After invalidation host-10 is no longer up to date and a check by build fails, yet build
      // 13006603 stays among the cached builds.
      run("vdcsStressService run [\"hwConfigsInvalidateCache\", {}]");
      assertTrue(check("hwConfigsCheckHasNotUpToDate", host));
      assertFalse(check("hwConfigsCheckHasUpToDate", "{\"build\":\"13006603\"}"));
      assertTrue(cache.getBuilds().contains("13006603"));

      // Clearing, unlike invalidating, removes every build.
      run("vdcsStressService run [\"hwConfigsClearCache\", {}]");
      assertTrue(cache.getBuilds().isEmpty());
      assertEquals("IllegalArgumentException",
            run("vdcsStressService run [\"noSuchAction\", {}]").getJSONObject("error").getString("type"));
   }
}
