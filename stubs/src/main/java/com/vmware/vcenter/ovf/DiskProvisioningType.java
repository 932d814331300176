// Stand-in for the vAPI binding enumeration com.vmware.vcenter.ovf.DiskProvisioningType (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.ApiEnumeration;

public final class DiskProvisioningType extends ApiEnumeration<DiskProvisioningType> {
   public enum Values { eagerZeroedThick, thick, thin, _UNKNOWN }
   public static final DiskProvisioningType eagerZeroedThick = new DiskProvisioningType("eagerZeroedThick");
   public static final DiskProvisioningType thick = new DiskProvisioningType("thick");
   public static final DiskProvisioningType thin = new DiskProvisioningType("thin");
   private DiskProvisioningType(String name) { super(name); }
   public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
   public static DiskProvisioningType valueOf(String name) { return _lookup(DiskProvisioningType.class, name); }
}
