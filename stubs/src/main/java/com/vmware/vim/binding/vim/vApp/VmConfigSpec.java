// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vApp.VmConfigSpec (written from this project's calls).
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DataObject;

public interface VmConfigSpec extends DataObject {
   default ProductSpec[] getProduct() { return _get("product"); }
   default void setProduct(ProductSpec[] v) { _set("product", v); }
   default PropertySpec[] getProperty() { return _get("property"); }
   default void setProperty(PropertySpec[] v) { _set("property", v); }
   default IPAssignmentInfo getIpAssignment() { return _get("ipAssignment"); }
   default void setIpAssignment(IPAssignmentInfo v) { _set("ipAssignment", v); }
   default String[] getEula() { return _get("eula"); }
   default void setEula(String[] v) { _set("eula", v); }
   default OvfSectionSpec[] getOvfSection() { return _get("ovfSection"); }
   default void setOvfSection(OvfSectionSpec[] v) { _set("ovfSection", v); }
   default String[] getOvfEnvironmentTransport() { return _get("ovfEnvironmentTransport"); }
   default void setOvfEnvironmentTransport(String[] v) { _set("ovfEnvironmentTransport", v); }
   default Boolean getInstallBootRequired() { return _get("installBootRequired"); }
   default void setInstallBootRequired(Boolean v) { _set("installBootRequired", v); }
   default Integer getInstallBootStopDelay() { return _get("installBootStopDelay"); }
   default void setInstallBootStopDelay(Integer v) { _set("installBootStopDelay", v); }
}
