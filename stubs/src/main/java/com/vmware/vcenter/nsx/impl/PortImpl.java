// Stand-in for the NSX port service bean com.vmware.vcenter.nsx.impl.PortImpl (written from this project's calls).
package com.vmware.vcenter.nsx.impl;

import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.nsx.NsxErrors;
import com.vmware.vcenter.nsx.model.PortModel;
import com.vmware.vcenter.stub.VcenterStub;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

public class PortImpl {
   // the NIC with ordinal n of a VM has device key 4000 + n in vCenter
   private static final int FIRST_NIC_KEY = 4000;

   private final VcenterStub vcenter;

   public PortImpl(VcenterStub vcenter) {
      this.vcenter = vcenter;
   }

   // nicId is "<vm instance uuid>.<nic ordinal>"; the port is on the network the NIC is connected to
   public PortModel getPortForNIC(String nicId) {
      int dot = nicId.lastIndexOf('.');
      ManagedObjectReference network =
            vcenter.getNicNetwork(nicId.substring(0, dot), FIRST_NIC_KEY + Integer.parseInt(nicId.substring(dot + 1)));
      if (network == null) {
         throw NsxErrors.error(new NotFound(), "vcenter.nsx.port.not_found", "No port for NIC " + nicId);
      }
      PortModel port = new PortModel();
      port.setNetworkId(IdUtils.toVapiId(network));
      return port;
   }
}
