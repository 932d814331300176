// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.UsbClientDeviceSpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;

public class UsbClientDeviceSpec extends StructBase {
   public String getClientName() { return (String) _get("client_name"); }
   public void setClientName(String clientName) { _set("client_name", clientName); }
   public String getPhysicalPath() { return (String) _get("physical_path"); }
   public void setPhysicalPath(String physicalPath) { _set("physical_path", physicalPath); }
}
