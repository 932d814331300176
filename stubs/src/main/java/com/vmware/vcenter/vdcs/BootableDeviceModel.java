// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.BootableDeviceModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

/**
 * Keeps a device id and boot type under the keys device_id and type; BootableDeviceType names four
 * boot kinds plus _UNKNOWN.
 */
public class BootableDeviceModel extends StructBase {
   public String getDeviceId() { return (String) _get("device_id"); }
   public void setDeviceId(String deviceId) { _set("device_id", deviceId); }
   public BootableDeviceModel.BootableDeviceType getType() { return (BootableDeviceModel.BootableDeviceType) _get("type"); }
   public void setType(BootableDeviceModel.BootableDeviceType type) { _set("type", type); }
   public static final class BootableDeviceType extends ApiEnumeration<BootableDeviceType> {
      public enum Values { CDROM_BOOT, DISK_BOOT, FLOPPY_BOOT, NET_BOOT, _UNKNOWN }
      public static final BootableDeviceType CDROM_BOOT = new BootableDeviceType("CDROM_BOOT");
      public static final BootableDeviceType DISK_BOOT = new BootableDeviceType("DISK_BOOT");
      public static final BootableDeviceType FLOPPY_BOOT = new BootableDeviceType("FLOPPY_BOOT");
      public static final BootableDeviceType NET_BOOT = new BootableDeviceType("NET_BOOT");
      private BootableDeviceType(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static BootableDeviceType valueOf(String name) { return _lookup(BootableDeviceType.class, name); }
   }
}
