// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VAppCustomizationModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;
import java.util.List;
import java.util.Map;

public class VAppCustomizationModel extends StructBase {
   public List<String> getEulas() { return (List<String>) _get("eulas"); }
   public void setEulas(List<String> eulas) { _set("eulas", eulas); }
   public IpAssignment getIpAssignment() { return (IpAssignment) _get("ip_assignment"); }
   public void setIpAssignment(IpAssignment ipAssignment) { _set("ip_assignment", ipAssignment); }
   public Map<String, ProductSpec> getProduct() { return (Map<String, ProductSpec>) _get("product"); }
   public void setProduct(Map<String, ProductSpec> product) { _set("product", product); }
   public Map<String, PropertySpec> getProperty() { return (Map<String, PropertySpec>) _get("property"); }
   public void setProperty(Map<String, PropertySpec> property) { _set("property", property); }
}
