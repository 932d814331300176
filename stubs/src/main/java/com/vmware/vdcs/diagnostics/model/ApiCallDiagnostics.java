// Stand-in for the vAPI binding structure com.vmware.vdcs.diagnostics.model.ApiCallDiagnostics (written from this project's calls).
package com.vmware.vdcs.diagnostics.model;

import com.vmware.vapi.bindings.StructBase;
import java.util.Map;

public class ApiCallDiagnostics extends StructBase {
   public void setApiName(String apiName) { _set("api_name", apiName); }
   public void setComponentCounters(Map<String, String> componentCounters) { _set("component_counters", componentCounters); }
   public void setOpId(String opId) { _set("op_id", opId); }
}
