// Stand-in for the vAPI binding structure com.vmware.content.library.OptimizationInfo (written from this project's calls).
package com.vmware.content.library;

import com.vmware.vapi.bindings.StructBase;

public class OptimizationInfo extends StructBase {
   public Boolean getOptimizeRemotePublishing() { return (Boolean) _get("optimizeRemotePublishing"); }
   public void setOptimizeRemotePublishing(Boolean optimizeRemotePublishing) { _set("optimizeRemotePublishing", optimizeRemotePublishing); }
}
