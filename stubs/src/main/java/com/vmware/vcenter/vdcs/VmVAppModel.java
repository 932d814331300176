// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VmVAppModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;

public class VmVAppModel extends StructBase {
   public void setId(String id) { _set("id", id); }
   public void setVApp(String vApp) { _set("vapp", vApp); }
}
