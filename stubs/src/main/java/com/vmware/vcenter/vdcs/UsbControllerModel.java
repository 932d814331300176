// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.UsbControllerModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

public class UsbControllerModel extends StructBase {
   public String getLabel() { return (String) _get("label"); }
   public void setLabel(String label) { _set("label", label); }
   public Long getPciSlotNumber() { return (Long) _get("pci_slot_number"); }
   public void setPciSlotNumber(Long pciSlotNumber) { _set("pci_slot_number", pciSlotNumber); }
   public UsbControllerModel.UsbControllerType getType() { return (UsbControllerModel.UsbControllerType) _get("type"); }
   public void setType(UsbControllerModel.UsbControllerType type) { _set("type", type); }
   public static final class UsbControllerType extends ApiEnumeration<UsbControllerType> {
      public enum Values { EHCI, UHCI, XHCI, _UNKNOWN }
      public static final UsbControllerType EHCI = new UsbControllerType("EHCI");
      public static final UsbControllerType UHCI = new UsbControllerType("UHCI");
      public static final UsbControllerType XHCI = new UsbControllerType("XHCI");
      private UsbControllerType(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static UsbControllerType valueOf(String name) { return _lookup(UsbControllerType.class, name); }
   }
}
