// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.PropertyParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import java.util.List;

public class PropertyParams extends StructBase {
   public List<Property> getProperties() { return (List<Property>) _get("properties"); }
   public void setProperties(List<Property> properties) { _set("properties", properties); }
   public String getType() { return (String) _get("type"); }
   public void setType(String type) { _set("type", type); }
}
