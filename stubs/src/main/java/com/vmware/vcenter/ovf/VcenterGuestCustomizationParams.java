// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.VcenterGuestCustomizationParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import java.util.List;
import java.util.Map;

public class VcenterGuestCustomizationParams extends StructBase {
   public Map<String, VcenterGuestCustomization> getCustomizations() { return (Map<String, VcenterGuestCustomization>) _get("customizations"); }
   public void setCustomizations(Map<String, VcenterGuestCustomization> customizations) { _set("customizations", customizations); }
   public String getType() { return (String) _get("type"); }
   public void setType(String type) { _set("type", type); }
   public List<String> getVirtualSystems() { return (List<String>) _get("virtual_systems"); }
   public void setVirtualSystems(List<String> virtualSystems) { _set("virtual_systems", virtualSystems); }
}
