// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.FloppySpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.std.DynamicID;

/**
 * Keeps floppy backing settings by key; Type is DEVICE or IMAGE, and getEnumValue passes _UNKNOWN
 * to _enumValue as the fallback.
 */
public class FloppySpec extends StructBase {
   public Boolean getAutoDetect() { return (Boolean) _get("auto_detect"); }
   public void setAutoDetect(Boolean autoDetect) { _set("auto_detect", autoDetect); }
   public Boolean getClientDevice() { return (Boolean) _get("client_device"); }
   public void setClientDevice(Boolean clientDevice) { _set("client_device", clientDevice); }
   public String getDeviceName() { return (String) _get("device_name"); }
   public void setDeviceName(String deviceName) { _set("device_name", deviceName); }
   public DynamicID getFileId() { return (DynamicID) _get("file_id"); }
   public void setFileId(DynamicID fileId) { _set("file_id", fileId); }
   public FloppySpec.Type getType() { return (FloppySpec.Type) _get("type"); }
   public void setType(FloppySpec.Type type) { _set("type", type); }
   public static final class Type extends ApiEnumeration<Type> {
      public enum Values { DEVICE, IMAGE, _UNKNOWN }
      public static final Type DEVICE = new Type("DEVICE");
      public static final Type IMAGE = new Type("IMAGE");
      private Type(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static Type valueOf(String name) { return _lookup(Type.class, name); }
   }
}
