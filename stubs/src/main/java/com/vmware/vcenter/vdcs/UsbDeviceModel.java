// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.UsbDeviceModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;

public class UsbDeviceModel extends StructBase {
   public Boolean getConnected() { return (Boolean) _get("connected"); }
   public void setConnected(Boolean connected) { _set("connected", connected); }
   public String getDeviceId() { return (String) _get("device_id"); }
   public void setDeviceId(String deviceId) { _set("device_id", deviceId); }
   /**
    * This stub has no getLabel, while a generated vAPI binding has a getter per field.
    */
   public void setLabel(String label) { _set("label", label); }
   public UsbDeviceSpec getSpec() { return (UsbDeviceSpec) _get("spec"); }
   public void setSpec(UsbDeviceSpec spec) { _set("spec", spec); }
}
