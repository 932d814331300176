// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VirtualMachineModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

public class VirtualMachineModel extends StructBase {
   public String getDescription() { return (String) _get("description"); }
   public void setDescription(String description) { _set("description", description); }
   public String getId() { return (String) _get("id"); }
   public void setId(String id) { _set("id", id); }
   public String getName() { return (String) _get("name"); }
   public void setName(String name) { _set("name", name); }
   public String getOperatingSystemName() { return (String) _get("operating_system_name"); }
   public void setOperatingSystemName(String operatingSystemName) { _set("operating_system_name", operatingSystemName); }
   public VirtualMachineModel.GuestOsType getOperatingSystemType() { return (VirtualMachineModel.GuestOsType) _get("operating_system_type"); }
   public void setOperatingSystemType(VirtualMachineModel.GuestOsType operatingSystemType) { _set("operating_system_type", operatingSystemType); }
   public static final class GuestOsType extends ApiEnumeration<GuestOsType> {
      public enum Values { _UNKNOWN }
      /**
       * Declares no constants here, unlike the vAPI binding's per-value constants.
       */
      private GuestOsType(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static GuestOsType valueOf(String name) { return _lookup(GuestOsType.class, name); }
   }
}
