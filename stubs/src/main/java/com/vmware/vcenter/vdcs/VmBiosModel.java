// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VmBiosModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import java.util.List;

/**
 * BIOS settings structure whose accessors read and write keyed fields through StructBase, with a
 * firmware enumeration.
 */
public class VmBiosModel extends StructBase {
   public List<BootableDeviceModel> getBootableDevices() { return (List<BootableDeviceModel>) _get("bootable_devices"); }
   public void setBootableDevices(List<BootableDeviceModel> bootableDevices) { _set("bootable_devices", bootableDevices); }
   public void setFirmware(VmBiosModel.FirmwareType firmware) { _set("firmware", firmware); }
   public String getUuid() { return (String) _get("uuid"); }
   public void setUuid(String uuid) { _set("uuid", uuid); }
   public static final class FirmwareType extends ApiEnumeration<FirmwareType> {
      public enum Values { _UNKNOWN }
      private FirmwareType(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static FirmwareType valueOf(String name) { return _lookup(FirmwareType.class, name); }
   }
}
