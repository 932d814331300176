// Stand-in for the OVF library's com.vmware.ovf.hardware.FloppyType (written from this project's calls).
package com.vmware.ovf.hardware;

public enum FloppyType {
   DEVICE,
   IMAGE,
   REMOTE_DEVICE
}
