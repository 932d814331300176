// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.CdromSpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.std.DynamicID;

/**
 * Keeps CD-ROM backing settings by snake_case key; Type offers ATAPI, ISO and PASSTHROUGH, and
 * getEnumValue passes _UNKNOWN to _enumValue as the fallback.
 */
public class CdromSpec extends StructBase {
   public Boolean getAutoDetect() { return (Boolean) _get("auto_detect"); }
   public void setAutoDetect(Boolean autoDetect) { _set("auto_detect", autoDetect); }
   public Boolean getClientDevice() { return (Boolean) _get("client_device"); }
   public void setClientDevice(Boolean clientDevice) { _set("client_device", clientDevice); }
   public String getDeviceName() { return (String) _get("device_name"); }
   public void setDeviceName(String deviceName) { _set("device_name", deviceName); }
   public Boolean getExclusive() { return (Boolean) _get("exclusive"); }
   public void setExclusive(Boolean exclusive) { _set("exclusive", exclusive); }
   public DynamicID getFileId() { return (DynamicID) _get("file_id"); }
   public void setFileId(DynamicID fileId) { _set("file_id", fileId); }
   public CdromSpec.Type getType() { return (CdromSpec.Type) _get("type"); }
   public void setType(CdromSpec.Type type) { _set("type", type); }
   public static final class Type extends ApiEnumeration<Type> {
      public enum Values { ATAPI, ISO, PASSTHROUGH, _UNKNOWN }
      public static final Type ATAPI = new Type("ATAPI");
      public static final Type ISO = new Type("ISO");
      public static final Type PASSTHROUGH = new Type("PASSTHROUGH");
      private Type(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static Type valueOf(String name) { return _lookup(Type.class, name); }
   }
}
