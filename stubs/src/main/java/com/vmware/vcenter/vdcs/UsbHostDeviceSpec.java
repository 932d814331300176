// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.UsbHostDeviceSpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;

public class UsbHostDeviceSpec extends StructBase {
   public String getHostName() { return (String) _get("host_name"); }
   public void setHostName(String hostName) { _set("host_name", hostName); }
   public String getPhysicalPath() { return (String) _get("physical_path"); }
   public void setPhysicalPath(String physicalPath) { _set("physical_path", physicalPath); }
   public Boolean getVmotionCompatible() { return (Boolean) _get("vmotion_compatible"); }
   public void setVmotionCompatible(Boolean vmotionCompatible) { _set("vmotion_compatible", vmotionCompatible); }
}
