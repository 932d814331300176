// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.ImageAwareBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

public interface ImageAwareBuilder {
   ImageBuilder beginImage();
}
