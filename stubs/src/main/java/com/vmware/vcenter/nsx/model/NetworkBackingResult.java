// Stand-in for the vAPI binding structure com.vmware.vcenter.nsx.model.NetworkBackingResult (written from this project's calls).
package com.vmware.vcenter.nsx.model;

import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.std.errors.Error;

import java.util.List;

public class NetworkBackingResult extends StructBase {
   public DeviceNetworkBacking getDeviceNetworkBacking() { return (DeviceNetworkBacking) _get("deviceNetworkBacking"); }
   public void setDeviceNetworkBacking(DeviceNetworkBacking deviceNetworkBacking) { _set("deviceNetworkBacking", deviceNetworkBacking); }

   @SuppressWarnings("unchecked")
   public List<Error> getFailures() { return (List<Error>) _get("failures"); }
   public void setFailures(List<Error> failures) { _set("failures", failures); }
}
