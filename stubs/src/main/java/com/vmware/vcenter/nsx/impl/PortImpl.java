// Stand-in for the NSX port service bean com.vmware.vcenter.nsx.impl.PortImpl (written from this project's calls).
package com.vmware.vcenter.nsx.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.nsx.NsxErrors;
import com.vmware.vcenter.nsx.model.PortModel;

public class PortImpl {
   // NIC id ("<vm uuid>.<nic ordinal>") -> network id the NIC's port is on
   private final Map<String, String> ports = new ConcurrentHashMap<>();

   public void addPort(String nicId, String networkId) {
      ports.put(nicId, networkId);
   }

   public PortModel getPortForNIC(String nicId) {
      String networkId = ports.get(nicId);
      if (networkId == null) {
         throw NsxErrors.error(new NotFound(), "vcenter.nsx.port.not_found", "No port for NIC " + nicId);
      }
      PortModel port = new PortModel();
      port.setNetworkId(networkId);
      return port;
   }
}
