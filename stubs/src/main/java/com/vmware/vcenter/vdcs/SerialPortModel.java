// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.SerialPortModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;

public class SerialPortModel extends StructBase {
   public Boolean getConnected() { return (Boolean) _get("connected"); }
   public void setConnected(Boolean connected) { _set("connected", connected); }
   public String getDeviceId() { return (String) _get("device_id"); }
   public void setDeviceId(String deviceId) { _set("device_id", deviceId); }
   /**
    * This stub can set the label but has no getLabel, while a generated vAPI binding structure has
    * a getter for each field.
    */
   public void setLabel(String label) { _set("label", label); }
   public SerialPortSpec getSpec() { return (SerialPortSpec) _get("spec"); }
   public void setSpec(SerialPortSpec spec) { _set("spec", spec); }
   public Boolean getStartConnected() { return (Boolean) _get("start_connected"); }
   public void setStartConnected(Boolean startConnected) { _set("start_connected", startConnected); }
   public Boolean getYieldOnPoll() { return (Boolean) _get("yield_on_poll"); }
   public void setYieldOnPoll(Boolean yieldOnPoll) { _set("yield_on_poll", yieldOnPoll); }
}
