// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.ProductSpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;
import java.net.URI;

public class ProductSpec extends StructBase {
   public String getAppUrl() { return (String) _get("app_url"); }
   public void setAppUrl(String appUrl) { _set("app_url", appUrl); }
   public String getClassId() { return (String) _get("class_id"); }
   public void setClassId(String classId) { _set("class_id", classId); }
   public String getFullVersion() { return (String) _get("full_version"); }
   public void setFullVersion(String fullVersion) { _set("full_version", fullVersion); }
   public String getInstanceId() { return (String) _get("instance_id"); }
   public void setInstanceId(String instanceId) { _set("instance_id", instanceId); }
   public String getName() { return (String) _get("name"); }
   public void setName(String name) { _set("name", name); }
   public URI getProductUrl() { return (URI) _get("product_url"); }
   public void setProductUrl(URI productUrl) { _set("product_url", productUrl); }
   public String getVendor() { return (String) _get("vendor"); }
   public void setVendor(String vendor) { _set("vendor", vendor); }
   public URI getVendorUrl() { return (URI) _get("vendor_url"); }
   public void setVendorUrl(URI vendorUrl) { _set("vendor_url", vendorUrl); }
   public String getVersion() { return (String) _get("version"); }
   public void setVersion(String version) { _set("version", version); }
}
