// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.DiskControllerModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

/**
 * Keeps a disk controller's device id, PCI slot and type by key, with a write-only label;
 * DiskControllerType lists six controller kinds and valueOf resolves a name through _lookup.
 */
public class DiskControllerModel extends StructBase {
   public String getDeviceId() { return (String) _get("device_id"); }
   public void setDeviceId(String deviceId) { _set("device_id", deviceId); }
   public void setLabel(String label) { _set("label", label); }
   public Long getPciSlotNumber() { return (Long) _get("pci_slot_number"); }
   public void setPciSlotNumber(Long pciSlotNumber) { _set("pci_slot_number", pciSlotNumber); }
   public DiskControllerModel.DiskControllerType getType() { return (DiskControllerModel.DiskControllerType) _get("type"); }
   public void setType(DiskControllerModel.DiskControllerType type) { _set("type", type); }
   public static final class DiskControllerType extends ApiEnumeration<DiskControllerType> {
      public enum Values { AHCI, BUS_LOGIC, LSI_LOGIC_PARALLEL, LSI_LOGIC_SAS, NVME, PARA_VIRTUALIZED, _UNKNOWN }
      public static final DiskControllerType AHCI = new DiskControllerType("AHCI");
      public static final DiskControllerType BUS_LOGIC = new DiskControllerType("BUS_LOGIC");
      public static final DiskControllerType LSI_LOGIC_PARALLEL = new DiskControllerType("LSI_LOGIC_PARALLEL");
      public static final DiskControllerType LSI_LOGIC_SAS = new DiskControllerType("LSI_LOGIC_SAS");
      public static final DiskControllerType NVME = new DiskControllerType("NVME");
      public static final DiskControllerType PARA_VIRTUALIZED = new DiskControllerType("PARA_VIRTUALIZED");
      private DiskControllerType(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static DiskControllerType valueOf(String name) { return _lookup(DiskControllerType.class, name); }
   }
}
