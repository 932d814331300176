// Stand-in for the OVF library's com.vmware.ovf.hardware.DriveSubType (written from this project's calls).
package com.vmware.ovf.hardware;

public enum DriveSubType {
   ISO,
   ATAPI,
   REMOTE_ATAPI,
   PASSTHROUGH,
   REMOTE_PASSTHROUGH
}
