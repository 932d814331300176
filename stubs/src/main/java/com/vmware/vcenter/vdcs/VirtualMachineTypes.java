// Stand-in for the vAPI binding types holder com.vmware.vcenter.vdcs.VirtualMachineTypes (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;
import java.util.Map;

public class VirtualMachineTypes {
   public static class NetworkMappings extends StructBase {
      public Map<String, String> getNicNetworkMappings() { return (Map<String, String>) _get("nic_network_mappings"); }
   }
}
