// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.UnknownSection (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;

public class UnknownSection extends StructBase {
   public void setInfo(String info) { _set("info", info); }
   public void setTag(String tag) { _set("tag", tag); }
}
