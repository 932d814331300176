// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VmPlatformSettingsModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

/**
 * Platform settings structure holding only the hardware version, read and written under one key
 * through StructBase; the nested enumeration declares one constant per named version.
 */
public class VmPlatformSettingsModel extends StructBase {
   public VmPlatformSettingsModel.HardwareVersion getHwVersion() { return (VmPlatformSettingsModel.HardwareVersion) _get("hw_version"); }
   public void setHwVersion(VmPlatformSettingsModel.HardwareVersion hwVersion) { _set("hw_version", hwVersion); }
   public static final class HardwareVersion extends ApiEnumeration<HardwareVersion> {
      public enum Values { HW10, HW11, HW12, HW13, HW14, HW15, HW4, HW7, HW8, HW9, _UNKNOWN }
      public static final HardwareVersion HW10 = new HardwareVersion("HW10");
      public static final HardwareVersion HW11 = new HardwareVersion("HW11");
      public static final HardwareVersion HW12 = new HardwareVersion("HW12");
      public static final HardwareVersion HW13 = new HardwareVersion("HW13");
      public static final HardwareVersion HW14 = new HardwareVersion("HW14");
      public static final HardwareVersion HW15 = new HardwareVersion("HW15");
      public static final HardwareVersion HW4 = new HardwareVersion("HW4");
      public static final HardwareVersion HW7 = new HardwareVersion("HW7");
      public static final HardwareVersion HW8 = new HardwareVersion("HW8");
      public static final HardwareVersion HW9 = new HardwareVersion("HW9");
      private HardwareVersion(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static HardwareVersion valueOf(String name) { return _lookup(HardwareVersion.class, name); }
   }
}
