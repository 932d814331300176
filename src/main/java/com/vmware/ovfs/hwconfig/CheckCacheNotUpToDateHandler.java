/*
 * Diagnostics check that fails when the hardware config cache already holds an up-to-date entry
 * for any of the ids it is given. run reads up to five optional arguments (build, hostId, crId,
 * rpId, vdcId) and asks the cache about each one that is non-null. It throws a RuntimeException if
 * at least one is up to date. A null or empty argument map passes without any call to the cache.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.ovfs.internal.diagnostics.DiagnosticsCheckHandler;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This handler checks that the cache is not up to date wrt certain entries.
 *
 */
public class CheckCacheNotUpToDateHandler implements DiagnosticsCheckHandler {

   @Autowired
   private HardwareConfigCache configCache;

   @Override
   public String getKey() {
      return "hwConfigsCheckHasNotUpToDate";
   }

   @Override
   public String getDescription() {
      return "Check that the cache is not up-to-date wrt certain entries";
   }

   @Override
   public void run(Map<String, String> arguments) throws Exception {
      if ((arguments == null) || arguments.isEmpty()) {
         return;
      }

      String build = arguments.get("build");
      String hostId = arguments.get("hostId");
      String crId = arguments.get("crId");
      String rpId = arguments.get("rpId");
      String vdcId = arguments.get("vdcId");

      // Each up-to-date hit overwrites msg. When several ids are up to date, the exception names
      // only the last one checked, in the order build, host, compute resource, RP, VDC.
      String msg = null;

      if (build != null) {
         if (configCache.hasUpToDateForESXBuild(build)) {
            msg = "Was up to date wrt build " + build;
         }
      }

      if (hostId != null) {
         if (configCache.hasUpToDateForHost(hostId)) {
            msg = "Was up to date wrt host " + hostId;
         }
      }

      if (crId != null) {
         if (configCache.hasUpToDateForComputeResource(crId)) {
            msg = "Was up to date wrt compute resource " + crId;
         }
      }

      if (rpId != null) {
         if (configCache.hasUpToDateForResourcePool(rpId)) {
            msg = "Was up to date wrt RP " + rpId;
         }
      }

      if (vdcId != null) {
         if (configCache.hasUpToDateForVdc(vdcId)) {
            msg = "Was up to date wrt VDC " + vdcId;
         }
      }

      if (msg != null) {
         throw new RuntimeException(msg);
      }
   }
}
