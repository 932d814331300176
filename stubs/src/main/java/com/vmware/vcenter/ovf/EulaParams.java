// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.EulaParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import java.util.List;

public class EulaParams extends StructBase {
   public Boolean getAllEULAAccepted() { return (Boolean) _get("all_eulaaccepted"); }
   public void setAllEULAAccepted(Boolean allEULAAccepted) { _set("all_eulaaccepted", allEULAAccepted); }
   public List<String> getEulas() { return (List<String>) _get("eulas"); }
   public void setEulas(List<String> eulas) { _set("eulas", eulas); }
   public String getType() { return (String) _get("type"); }
   public void setType(String type) { _set("type", type); }
}
