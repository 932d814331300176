// Stand-in for the vAPI binding structure com.vmware.vcenter.nsx.model.DistributedVirtualPortBackingInfo (written from this project's calls).
package com.vmware.vcenter.nsx.model;

import com.vmware.vapi.bindings.StructBase;

public class DistributedVirtualPortBackingInfo extends StructBase {
   public String getSwitchUuid() { return (String) _get("switchUuid"); }
   public void setSwitchUuid(String switchUuid) { _set("switchUuid", switchUuid); }

   public String getPortgroupKey() { return (String) _get("portgroupKey"); }
   public void setPortgroupKey(String portgroupKey) { _set("portgroupKey", portgroupKey); }
}
