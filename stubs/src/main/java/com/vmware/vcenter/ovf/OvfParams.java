// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.OvfParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;

public class OvfParams extends StructBase {
   public String getType() { return (String) _get("type"); }
}
