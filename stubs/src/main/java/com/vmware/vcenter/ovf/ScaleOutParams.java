// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.ScaleOutParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import java.util.List;

public class ScaleOutParams extends StructBase {
   public List<ScaleOutGroup> getGroups() { return (List<ScaleOutGroup>) _get("groups"); }
   public void setGroups(List<ScaleOutGroup> groups) { _set("groups", groups); }
   public String getType() { return (String) _get("type"); }
   public void setType(String type) { _set("type", type); }
}
