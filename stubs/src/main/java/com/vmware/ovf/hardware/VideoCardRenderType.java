// Stand-in for the OVF library's com.vmware.ovf.hardware.VideoCardRenderType (written from this project's calls).
package com.vmware.ovf.hardware;

public enum VideoCardRenderType {
   AUTOMATIC,
   SOFTWARE,
   HARDWARE
}
