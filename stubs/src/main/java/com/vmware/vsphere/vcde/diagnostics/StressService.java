// Stand-in for the vCDE stress-test service com.vmware.vsphere.vcde.diagnostics.StressService (written from this project's calls).
package com.vmware.vsphere.vcde.diagnostics;

import java.util.Map;

/** Test settings that code consults (e.g. to stall a step) and named actions that tests run. */
public interface StressService {

   /** An action run on request. */
   interface RunListener {
      void run(String key, Map<String, String> arguments);
   }

   Object get(String key);

   void registerSetting(String key, Object defaultValue, Class<?> type);

   void registerListener(String key, RunListener listener);
}
