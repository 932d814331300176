// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vApp.ProductInfo (written from this project's calls).
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ProductInfo extends DataObject {
   default int getKey() { return _int("key"); }
   default void setKey(int v) { _set("key", v); }
   default String getClassId() { return _get("classId"); }
   default void setClassId(String v) { _set("classId", v); }
   default String getInstanceId() { return _get("instanceId"); }
   default void setInstanceId(String v) { _set("instanceId", v); }
   default String getName() { return _get("name"); }
   default void setName(String v) { _set("name", v); }
   default String getVendor() { return _get("vendor"); }
   default void setVendor(String v) { _set("vendor", v); }
   default String getVersion() { return _get("version"); }
   default void setVersion(String v) { _set("version", v); }
   default String getFullVersion() { return _get("fullVersion"); }
   default void setFullVersion(String v) { _set("fullVersion", v); }
   default String getVendorUrl() { return _get("vendorUrl"); }
   default void setVendorUrl(String v) { _set("vendorUrl", v); }
   default String getProductUrl() { return _get("productUrl"); }
   default void setProductUrl(String v) { _set("productUrl", v); }
   default String getAppUrl() { return _get("appUrl"); }
   default void setAppUrl(String v) { _set("appUrl", v); }
}
