/*
 * Diagnostics check that fails unless the cache holds up-to-date entries along the whole chain
 * below a given id. run picks one argument and descends from it: a VDC to its compute resources, a
 * resource pool to its compute resource, a compute resource to its hosts, a host to its build, and
 * a build to its ESXCapability. Each step returns a collection of issue messages, which is empty
 * when all is fine. run then throws one RuntimeException that joins them all.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.ovfs.internal.diagnostics.DiagnosticsCheckHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This handler checks that the cache contains certain entries and that they are up to date.
 *
 */
public class CheckCacheUpToDateHandler implements DiagnosticsCheckHandler {

   @Autowired
   private HardwareConfigCache configCache;

   @Override
   public String getKey() {
      return "hwConfigsCheckHasUpToDate";
   }

   @Override
   public String getDescription() {
      return "Check that the cache contains certain entries and that they are up-to-date";
   }

   /**
    * End of the chain: a build passes only if it is up to date and the cache returns a non-null
    * capability for it. Otherwise exactly one message is returned.
    */
   private Collection<String> checkBuild(String build) {
      if (!configCache.hasUpToDateForESXBuild(build)) {
         return Collections.singleton("Build " + build + " is not up to date");
      }

      ESXCapability esxCapability = configCache.getForESXBuild(build);
      if (esxCapability == null) {
         return Collections.singleton("Build " + build + " has null capability");
      }

      return Collections.emptySet();
   }

   /**
    * A host that is not up to date, or has no build, yields a single message and its build is not
    * examined.
    */
   private Collection<String> checkHost(String hostId) {
      if (!configCache.hasUpToDateForHost(hostId)) {
         return Collections.singleton("Host " + hostId + " is not up to date");
      }

      String build = configCache.getBuildForHost(hostId);
      if (build == null) {
         return Collections.singleton("Host " + hostId + " has null build");
      }

      return checkBuild(build);
   }

   /**
    * Stops at the first failure of the compute resource itself, but collects every host's issues.
    * So a resource with two stale hosts yields two messages, and an empty host list yields no
    * issues.
    */
   private Collection<String> checkComputeResource(String crId) {
      if (!configCache.hasUpToDateForComputeResource(crId)) {
         return Collections.singleton("Compute resource " + crId + " is not up to date");
      }

      Collection<String> hostIds = configCache.getHostsForComputeResource(crId);
      if (hostIds == null) {
         return Collections.singleton("Compute resource " + crId + " has null hosts");
      }

      Collection<String> issues = new ArrayList<>();
      for (String hostId : hostIds) {
         Collection<String> hostIssues = checkHost(hostId);
         issues.addAll(hostIssues);
      }

      return issues;
   }

   /**
    * A resource pool maps to exactly one compute resource, so its issues are those of that compute
    * resource once the pool itself passes.
    */
   private Collection<String> checkResourcePool(String rpId) {
      if (!configCache.hasUpToDateForResourcePool(rpId)) {
         return Collections.singleton("RP " + rpId + " is not up to date");
      }

      String crId = configCache.getComputeResourceForResourcePool(rpId);
      if (crId == null) {
         return Collections.singleton("Resource pool " + rpId + " has null compute resource");
      }

      return checkComputeResource(crId);
   }

   /**
    * Works like checkComputeResource one level up: the issues of every compute resource of the VDC
    * are concatenated.
    */
   private Collection<String> checkVdc(String vdcId) {
      if (!configCache.hasUpToDateForVdc(vdcId)) {
         return Collections.singleton("VDC " + vdcId + " is not up to date");
      }

      Collection<String> crIds = configCache.getComputeResourcesForVdc(vdcId);
      if (crIds == null) {
         return Collections.singleton("VDC " + vdcId + " has null compute resources");
      }

      Collection<String> issues = new ArrayList<>();
      for (String crId : crIds) {
         Collection<String> crIssues = checkComputeResource(crId);
         issues.addAll(crIssues);
      }

      return issues;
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

      Collection<String> issues;

      // Only the first non-null argument is checked, in the order build, host, compute resource,
      // RP, VDC. For example, given both hostId and vdcId, only the host chain is walked. A
      // non-empty map with none of these keys reaches the else branch and passes.
      if (build != null) {
         issues = checkBuild(build);
      } else if (hostId != null) {
         issues = checkHost(hostId);
      } else if (crId != null) {
         issues = checkComputeResource(crId);
      } else if (rpId != null) {
         issues = checkResourcePool(rpId);
      } else if (vdcId != null) {
         issues = checkVdc(vdcId);
      } else {
         issues = new ArrayList<>();
      }

      if (issues.size() > 0) {
         // Issues are joined with the platform line separator, so the exception message lists one
         // issue per line.
         String msg = StringUtils.join(issues, System.lineSeparator());
         throw new RuntimeException(msg);
      }
   }
}
