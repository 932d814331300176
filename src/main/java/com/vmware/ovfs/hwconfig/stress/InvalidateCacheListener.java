/*
 * Registers itself with the stress service under its own key after injection, then marks the
 * shared hardware config cache invalid on each stress run for that key, ignoring the run's key and
 * arguments.
 */
package com.vmware.ovfs.hwconfig.stress;

import com.vmware.ovfs.hwconfig.HardwareConfigCache;
import com.vmware.vsphere.vcde.diagnostics.StressService;

import java.util.Map;

import javax.annotation.PostConstruct;

/**
 * A stress listener to mark cached hardware configs provider data as invalid.
 */
public class InvalidateCacheListener implements StressService.RunListener {

   /**
    * Dispatch key for this listener. It is kept distinct from the clear listener's key so each
    * action can be triggered on its own.
    */
   public static final String KEY = "hwConfigsInvalidateCache";

   private HardwareConfigCache configCache;
   private StressService stressService;

   public InvalidateCacheListener(HardwareConfigCache configCache, StressService stressService) {
      this.configCache   = configCache;
      this.stressService = stressService;
   }

   @Override
   public void run(String key, Map<String, String> arguments) {
      // Unlike the clear listener, this marks cached data invalid instead of emptying the cache.
      // What invalidation does to entries is left to HardwareConfigCache.
      configCache.invalidate();
   }

   @PostConstruct
   private void register() {
      stressService.registerListener(KEY, this);
   }
}
