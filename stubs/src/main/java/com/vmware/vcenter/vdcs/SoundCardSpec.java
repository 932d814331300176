// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.SoundCardSpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;

public class SoundCardSpec extends StructBase {
   public Boolean getAutoDetect() { return (Boolean) _get("auto_detect"); }
   public void setAutoDetect(Boolean autoDetect) { _set("auto_detect", autoDetect); }
   public String getDeviceName() { return (String) _get("device_name"); }
   public void setDeviceName(String deviceName) { _set("device_name", deviceName); }
}
