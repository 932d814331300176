// Stand-in for the NSX network service bean com.vmware.vcenter.nsx.impl.NetworkImpl (written from this project's calls).
package com.vmware.vcenter.nsx.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.nsx.NsxErrors;
import com.vmware.vcenter.nsx.model.DeviceNetworkBacking;
import com.vmware.vcenter.nsx.model.NetworkBackingInfo;
import com.vmware.vcenter.nsx.model.NetworkBackingResult;
import com.vmware.vcenter.stub.VcenterStub;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

// Answers from the vCenter inventory: the networks of a compute resource are those its hosts see.
public class NetworkImpl {
   private final VcenterStub vcenter;

   public NetworkImpl(VcenterStub vcenter) {
      this.vcenter = vcenter;
   }

   // network id -> compute resource id: the backing a NIC on that network gets there
   public Map<String, NetworkBackingResult> getNetworkBackings(Map<String, String> networkToComputeResource) {
      Map<String, NetworkBackingResult> results = new LinkedHashMap<>();
      for (Map.Entry<String, String> entry : networkToComputeResource.entrySet()) {
         NetworkBackingResult result = new NetworkBackingResult();
         String name = networks(entry.getValue()).get(entry.getKey());
         List<Error> failures = new ArrayList<>();
         if (name != null) {
            NetworkBackingInfo info = new NetworkBackingInfo();
            info.setDeviceName(name);
            DeviceNetworkBacking backing = new DeviceNetworkBacking();
            backing.setBackingType(DeviceNetworkBacking.BackingNetworkType.Network);
            backing.setNetworkBackingInfo(info);
            result.setDeviceNetworkBacking(backing);
         } else {
            failures.add(NsxErrors.error(new NotFound(), "vcenter.nsx.network.not_found",
                  "Network " + entry.getKey() + " is not available on " + entry.getValue()));
         }
         result.setFailures(failures);
         results.put(entry.getKey(), result);
      }
      return results;
   }

   public Future<List<String>> listByComputeResources(List<String> computeResourceIds) {
      Set<String> ids = new LinkedHashSet<>();
      for (String computeResourceId : computeResourceIds) {
         ids.addAll(networks(computeResourceId).keySet());
      }
      return CompletableFuture.completedFuture(new ArrayList<>(ids));
   }

   // network vAPI id -> name, of the networks of a compute resource
   private Map<String, String> networks(String computeResourceId) {
      Map<String, String> networks = new LinkedHashMap<>();
      for (Map.Entry<ManagedObjectReference, String> net : vcenter.getNetworks(IdUtils.getMoRef(computeResourceId)).entrySet()) {
         networks.put(IdUtils.toVapiId(net.getKey()), net.getValue());
      }
      return networks;
   }
}
