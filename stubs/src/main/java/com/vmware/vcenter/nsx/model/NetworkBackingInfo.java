// Stand-in for the vAPI binding structure com.vmware.vcenter.nsx.model.NetworkBackingInfo (written from this project's calls).
package com.vmware.vcenter.nsx.model;

import com.vmware.vapi.bindings.StructBase;

public class NetworkBackingInfo extends StructBase {
   public String getDeviceName() { return (String) _get("deviceName"); }
   public void setDeviceName(String deviceName) { _set("deviceName", deviceName); }
}
