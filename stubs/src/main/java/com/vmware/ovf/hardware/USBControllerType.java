// Stand-in for the OVF library's com.vmware.ovf.hardware.USBControllerType (written from this project's calls).
package com.vmware.ovf.hardware;

public enum USBControllerType {
   EHCI,
   XHCI
}
