/*
 * Registers itself with the stress service under a fixed key once dependency injection completes,
 * then empties the shared hardware config cache each time a stress run for that key fires. The key
 * and arguments passed to run are not used.
 */
package com.vmware.ovfs.hwconfig.stress;

import com.vmware.ovfs.hwconfig.HardwareConfigCache;
import com.vmware.vsphere.vcde.diagnostics.StressService;

import java.util.Map;

import javax.annotation.PostConstruct;

/**
 * A stress listener to clear cached hardware configs provider data.
 */
public class ClearCacheListener implements StressService.RunListener {

   /**
    * Dispatch key for this listener. It differs from the invalidate listener's key, so clearing
    * and invalidating can be triggered separately.
    */
   public static final String KEY = "hwConfigsClearCache";

   private HardwareConfigCache configCache;
   private StressService stressService;

   public ClearCacheListener(HardwareConfigCache configCache, StressService stressService) {
      this.configCache   = configCache;
      this.stressService = stressService;
   }

   @Override
   public void run(String key, Map<String, String> arguments) {
      configCache.clear();
   }

   /**
    * Registration happens after injection, not in the constructor. An instance built where
    * PostConstruct is not honoured never receives stress runs.
    */
   @PostConstruct
   private void register() {
      stressService.registerListener(KEY, this);
   }
}
