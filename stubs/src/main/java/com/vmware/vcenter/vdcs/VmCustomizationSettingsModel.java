// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VmCustomizationSettingsModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;
import java.util.List;
import java.util.Map;

/**
 * Customization settings structure whose accessors store each field under a key through
 * StructBase; product and property are maps of specs keyed by String.
 */
public class VmCustomizationSettingsModel extends StructBase {
   public List<String> getEulas() { return (List<String>) _get("eulas"); }
   public void setEulas(List<String> eulas) { _set("eulas", eulas); }
   public void setId(String id) { _set("id", id); }
   public Boolean getInstallBootRequired() { return (Boolean) _get("install_boot_required"); }
   public void setInstallBootRequired(Boolean installBootRequired) { _set("install_boot_required", installBootRequired); }
   public Long getInstallBootStopDelay() { return (Long) _get("install_boot_stop_delay"); }
   public void setInstallBootStopDelay(Long installBootStopDelay) { _set("install_boot_stop_delay", installBootStopDelay); }
   public IpAssignment getIpAssignment() { return (IpAssignment) _get("ip_assignment"); }
   public void setIpAssignment(IpAssignment ipAssignment) { _set("ip_assignment", ipAssignment); }
   public Map<String, ProductSpec> getProduct() { return (Map<String, ProductSpec>) _get("product"); }
   public void setProduct(Map<String, ProductSpec> product) { _set("product", product); }
   public Map<String, PropertySpec> getProperty() { return (Map<String, PropertySpec>) _get("property"); }
   public void setProperty(Map<String, PropertySpec> property) { _set("property", property); }
}
