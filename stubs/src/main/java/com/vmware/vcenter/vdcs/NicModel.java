// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.NicModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

/**
 * Keeps a virtual NIC's connection, MAC address and its type, PCI slot, NIC type and connect flags
 * under snake_case keys, with a label that can be set but not read. MacAddressType and NicType are
 * ApiEnumeration classes whose constants carry their own names; getEnumValue passes _UNKNOWN to
 * _enumValue and valueOf resolves names through _lookup.
 */
public class NicModel extends StructBase {
   public Boolean getAllowGuestControl() { return (Boolean) _get("allow_guest_control"); }
   public void setAllowGuestControl(Boolean allowGuestControl) { _set("allow_guest_control", allowGuestControl); }
   public Boolean getConnected() { return (Boolean) _get("connected"); }
   public void setConnected(Boolean connected) { _set("connected", connected); }
   public String getConnection() { return (String) _get("connection"); }
   public void setConnection(String connection) { _set("connection", connection); }
   public String getDeviceId() { return (String) _get("device_id"); }
   public void setDeviceId(String deviceId) { _set("device_id", deviceId); }
   public void setLabel(String label) { _set("label", label); }
   public String getMacAddress() { return (String) _get("mac_address"); }
   public void setMacAddress(String macAddress) { _set("mac_address", macAddress); }
   public NicModel.MacAddressType getMacAddressType() { return (NicModel.MacAddressType) _get("mac_address_type"); }
   public void setMacAddressType(NicModel.MacAddressType macAddressType) { _set("mac_address_type", macAddressType); }
   public Long getPciSlotNumber() { return (Long) _get("pci_slot_number"); }
   public void setPciSlotNumber(Long pciSlotNumber) { _set("pci_slot_number", pciSlotNumber); }
   public Boolean getStartConnected() { return (Boolean) _get("start_connected"); }
   public void setStartConnected(Boolean startConnected) { _set("start_connected", startConnected); }
   public NicModel.NicType getType() { return (NicModel.NicType) _get("type"); }
   public void setType(NicModel.NicType type) { _set("type", type); }
   public Boolean getWakeOnLanEnabled() { return (Boolean) _get("wake_on_lan_enabled"); }
   public void setWakeOnLanEnabled(Boolean wakeOnLanEnabled) { _set("wake_on_lan_enabled", wakeOnLanEnabled); }
   public static final class MacAddressType extends ApiEnumeration<MacAddressType> {
      public enum Values { ASSIGNED, GENERATED, MANUAL, _UNKNOWN }
      public static final MacAddressType ASSIGNED = new MacAddressType("ASSIGNED");
      public static final MacAddressType GENERATED = new MacAddressType("GENERATED");
      public static final MacAddressType MANUAL = new MacAddressType("MANUAL");
      private MacAddressType(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static MacAddressType valueOf(String name) { return _lookup(MacAddressType.class, name); }
   }
   public static final class NicType extends ApiEnumeration<NicType> {
      public enum Values { E1000, E1000E, PCNET32, VMXNET, VMXNET2, VMXNET3, _UNKNOWN }
      public static final NicType E1000 = new NicType("E1000");
      public static final NicType E1000E = new NicType("E1000E");
      public static final NicType PCNET32 = new NicType("PCNET32");
      public static final NicType VMXNET = new NicType("VMXNET");
      public static final NicType VMXNET2 = new NicType("VMXNET2");
      public static final NicType VMXNET3 = new NicType("VMXNET3");
      private NicType(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static NicType valueOf(String name) { return _lookup(NicType.class, name); }
   }
}
