// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.NameAndProductParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import java.net.URI;

/**
 * Only annotation, name and type can be read back here. The other fields can be set but not read,
 * unlike the real structure, which has a getter for each of them.
 */
public class NameAndProductParams extends StructBase {
   public String getAnnotation() { return (String) _get("annotation"); }
   public void setAnnotation(String annotation) { _set("annotation", annotation); }
   public void setFullVersion(String fullVersion) { _set("full_version", fullVersion); }
   public String getName() { return (String) _get("name"); }
   public void setName(String name) { _set("name", name); }
   public void setProductName(String productName) { _set("product_name", productName); }
   public void setProductUrl(URI productUrl) { _set("product_url", productUrl); }
   public String getType() { return (String) _get("type"); }
   public void setType(String type) { _set("type", type); }
   public void setVendor(String vendor) { _set("vendor", vendor); }
   public void setVendorUrl(URI vendorUrl) { _set("vendor_url", vendorUrl); }
   public void setVersion(String version) { _set("version", version); }
   public void setVirtualApp(Boolean virtualApp) { _set("virtual_app", virtualApp); }
}
