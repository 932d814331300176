// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.RdmDiskSpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

public class RdmDiskSpec extends StructBase {
   /**
    * Only getters are declared in this stub, while a generated vAPI binding structure has both a
    * getter and a setter for each field.
    */
   public RdmDiskSpec.VirtualDiskCompatibilityMode getCompatibilityMode() { return (RdmDiskSpec.VirtualDiskCompatibilityMode) _get("compatibility_mode"); }
   public String getDeviceName() { return (String) _get("device_name"); }
   public String getLunUuid() { return (String) _get("lun_uuid"); }
   public static final class VirtualDiskCompatibilityMode extends ApiEnumeration<VirtualDiskCompatibilityMode> {
      public enum Values { PHYSICAL, _UNKNOWN }
      public static final VirtualDiskCompatibilityMode PHYSICAL = new VirtualDiskCompatibilityMode("PHYSICAL");
      private VirtualDiskCompatibilityMode(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static VirtualDiskCompatibilityMode valueOf(String name) { return _lookup(VirtualDiskCompatibilityMode.class, name); }
   }
}
