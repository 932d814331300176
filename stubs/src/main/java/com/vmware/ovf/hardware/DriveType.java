// Stand-in for the OVF library's com.vmware.ovf.hardware.DriveType (written from this project's calls).
package com.vmware.ovf.hardware;

public enum DriveType {
   CD,
   DVD
}
