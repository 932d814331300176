// Stand-in for the OVF library's com.vmware.ovf.hardware.convert.RasdToUSBControllerType (written from this project's calls).
package com.vmware.ovf.hardware.convert;

import com.vmware.ovf.hardware.USBControllerType;

public final class RasdToUSBControllerType {
   private RasdToUSBControllerType() {
   }

   /** The RASD ResourceSubType of a USB controller. */
   public static String getToRasdUSBControllerType(USBControllerType type) {
      return type == USBControllerType.XHCI ? "vmware.usb.xhci" : "vmware.usb.ehci";
   }

   public static USBControllerType fromRasd(String subType) {
      return "vmware.usb.xhci".equalsIgnoreCase(subType == null ? "" : subType.trim()) ? USBControllerType.XHCI
            : USBControllerType.EHCI;
   }
}
