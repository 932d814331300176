// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.UsbDeviceSpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import java.util.List;

public class UsbDeviceSpec extends StructBase {
   public UsbClientDeviceSpec getClientDevice() { return (UsbClientDeviceSpec) _get("client_device"); }
   public void setClientDevice(UsbClientDeviceSpec clientDevice) { _set("client_device", clientDevice); }
   /**
    * This stub can set the device name but has no getDeviceName, while a generated vAPI binding
    * structure has a getter for each field.
    */
   public void setDeviceName(String deviceName) { _set("device_name", deviceName); }
   public List<UsbDeviceSpec.Family> getFamilies() { return (List<UsbDeviceSpec.Family>) _get("families"); }
   public void setFamilies(List<UsbDeviceSpec.Family> families) { _set("families", families); }
   public UsbHostDeviceSpec getHostDevice() { return (UsbHostDeviceSpec) _get("host_device"); }
   public void setHostDevice(UsbHostDeviceSpec hostDevice) { _set("host_device", hostDevice); }
   public Long getProduct() { return (Long) _get("product"); }
   public void setProduct(Long product) { _set("product", product); }
   public List<UsbDeviceSpec.Speed> getSpeeds() { return (List<UsbDeviceSpec.Speed>) _get("speeds"); }
   public void setSpeeds(List<UsbDeviceSpec.Speed> speeds) { _set("speeds", speeds); }
   public UsbDeviceSpec.Type getType() { return (UsbDeviceSpec.Type) _get("type"); }
   public void setType(UsbDeviceSpec.Type type) { _set("type", type); }
   public Long getVendor() { return (Long) _get("vendor"); }
   public void setVendor(Long vendor) { _set("vendor", vendor); }
   public static final class Family extends ApiEnumeration<Family> {
      public enum Values { AUDIO, BLUETOOTH, COMMUNICATION, HID, HID_BOOTABLE, HUB, IMAGING, OTHER, PDA, PHYSICAL, PRINTER, SECURITY, SMART_CARD, STORAGE, UNKNOWN_FAMILY, VENDOR_SPECIFIC, VIDEO, WIRELESS, WUSB, _UNKNOWN }
      public static final Family AUDIO = new Family("AUDIO");
      public static final Family BLUETOOTH = new Family("BLUETOOTH");
      public static final Family COMMUNICATION = new Family("COMMUNICATION");
      public static final Family HID = new Family("HID");
      public static final Family HID_BOOTABLE = new Family("HID_BOOTABLE");
      public static final Family HUB = new Family("HUB");
      public static final Family IMAGING = new Family("IMAGING");
      public static final Family OTHER = new Family("OTHER");
      public static final Family PDA = new Family("PDA");
      public static final Family PHYSICAL = new Family("PHYSICAL");
      public static final Family PRINTER = new Family("PRINTER");
      public static final Family SECURITY = new Family("SECURITY");
      public static final Family SMART_CARD = new Family("SMART_CARD");
      public static final Family STORAGE = new Family("STORAGE");
      public static final Family UNKNOWN_FAMILY = new Family("UNKNOWN_FAMILY");
      public static final Family VENDOR_SPECIFIC = new Family("VENDOR_SPECIFIC");
      public static final Family VIDEO = new Family("VIDEO");
      public static final Family WIRELESS = new Family("WIRELESS");
      public static final Family WUSB = new Family("WUSB");
      private Family(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static Family valueOf(String name) { return _lookup(Family.class, name); }
   }
   public static final class Speed extends ApiEnumeration<Speed> {
      public enum Values { FULL, HIGH, LOW, SUPER, UNKNOWN, _UNKNOWN }
      public static final Speed FULL = new Speed("FULL");
      public static final Speed HIGH = new Speed("HIGH");
      public static final Speed LOW = new Speed("LOW");
      public static final Speed SUPER = new Speed("SUPER");
      public static final Speed UNKNOWN = new Speed("UNKNOWN");
      private Speed(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static Speed valueOf(String name) { return _lookup(Speed.class, name); }
   }
   public static final class Type extends ApiEnumeration<Type> {
      public enum Values { PHYSICAL_ON_CLIENT, PHYSICAL_ON_HOST, _UNKNOWN }
      public static final Type PHYSICAL_ON_CLIENT = new Type("PHYSICAL_ON_CLIENT");
      public static final Type PHYSICAL_ON_HOST = new Type("PHYSICAL_ON_HOST");
      private Type(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static Type valueOf(String name) { return _lookup(Type.class, name); }
   }
}
