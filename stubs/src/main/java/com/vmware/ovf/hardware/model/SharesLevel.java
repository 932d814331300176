// Stand-in for the OVF library's com.vmware.ovf.hardware.model.SharesLevel (written from this project's calls).
package com.vmware.ovf.hardware.model;

public enum SharesLevel {
   LOW,
   NORMAL,
   HIGH,
   CUSTOM
}
