// Stand-in for the NSX network service bean com.vmware.vcenter.nsx.impl.NetworkImpl (written from this project's calls).
package com.vmware.vcenter.nsx.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.nsx.NsxErrors;
import com.vmware.vcenter.nsx.model.DeviceNetworkBacking;
import com.vmware.vcenter.nsx.model.NetworkBackingResult;

public class NetworkImpl {
   // compute resource id -> (network id -> backing of a NIC connected to that network)
   private final Map<String, Map<String, DeviceNetworkBacking>> networks = new ConcurrentHashMap<>();

   public void addNetwork(String computeResourceId, String networkId, DeviceNetworkBacking backing) {
      networks.computeIfAbsent(computeResourceId, k -> new ConcurrentHashMap<>()).put(networkId, backing);
   }

   public Map<String, NetworkBackingResult> getNetworkBackings(Map<String, String> networkToComputeResource) {
      Map<String, NetworkBackingResult> results = new LinkedHashMap<>();
      for (Map.Entry<String, String> entry : networkToComputeResource.entrySet()) {
         NetworkBackingResult result = new NetworkBackingResult();
         DeviceNetworkBacking backing =
               networks.getOrDefault(entry.getValue(), Collections.emptyMap()).get(entry.getKey());
         if (backing != null) {
            result.setDeviceNetworkBacking(backing);
            result.setFailures(new ArrayList<>());
         } else {
            List<Error> failures = new ArrayList<>();
            failures.add(NsxErrors.error(new NotFound(), "vcenter.nsx.network.not_found",
                  "Network " + entry.getKey() + " is not available on " + entry.getValue()));
            result.setFailures(failures);
         }
         results.put(entry.getKey(), result);
      }
      return results;
   }

   public Future<List<String>> listByComputeResources(List<String> computeResourceIds) {
      Set<String> ids = new LinkedHashSet<>();
      for (String computeResourceId : computeResourceIds) {
         ids.addAll(networks.getOrDefault(computeResourceId, Collections.emptyMap()).keySet());
      }
      return CompletableFuture.completedFuture(new ArrayList<>(ids));
   }
}
