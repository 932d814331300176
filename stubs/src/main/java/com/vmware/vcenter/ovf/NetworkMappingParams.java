// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.NetworkMappingParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import java.util.List;

public class NetworkMappingParams extends StructBase {
   public List<SourceNetwork> getSourceNetworks() { return (List<SourceNetwork>) _get("source_networks"); }
   public void setSourceNetworks(List<SourceNetwork> sourceNetworks) { _set("source_networks", sourceNetworks); }
   public List<TargetNetwork> getTargetNetworks() { return (List<TargetNetwork>) _get("target_networks"); }
   public void setTargetNetworks(List<TargetNetwork> targetNetworks) { _set("target_networks", targetNetworks); }
   public String getType() { return (String) _get("type"); }
   public void setType(String type) { _set("type", type); }
}
