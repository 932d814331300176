// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vApp.VmConfigInfo (written from this project's calls).
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DataObject;

public interface VmConfigInfo extends DataObject {
   default ProductInfo[] getProduct() { return _get("product"); }
   default void setProduct(ProductInfo[] v) { _set("product", v); }
   default PropertyInfo[] getProperty() { return _get("property"); }
   default void setProperty(PropertyInfo[] v) { _set("property", v); }
   default IPAssignmentInfo getIpAssignment() { return _get("ipAssignment"); }
   default void setIpAssignment(IPAssignmentInfo v) { _set("ipAssignment", v); }
   default String[] getEula() { return _get("eula"); }
   default void setEula(String[] v) { _set("eula", v); }
   default OvfSectionInfo[] getOvfSection() { return _get("ovfSection"); }
   default void setOvfSection(OvfSectionInfo[] v) { _set("ovfSection", v); }
   default String[] getOvfEnvironmentTransport() { return _get("ovfEnvironmentTransport"); }
   default void setOvfEnvironmentTransport(String[] v) { _set("ovfEnvironmentTransport", v); }
   default boolean isInstallBootRequired() { return _bool("installBootRequired"); }
   default void setInstallBootRequired(boolean v) { _set("installBootRequired", v); }
   default int getInstallBootStopDelay() { return _int("installBootStopDelay"); }
   default void setInstallBootStopDelay(int v) { _set("installBootStopDelay", v); }
}
