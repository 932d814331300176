// Stand-in for the OVF library's com.vmware.ovf.hardware.config.HardwareVersionProvider (written from this project's calls).
package com.vmware.ovf.hardware.config;

import java.util.List;

import com.vmware.ovf.hardware.HardwareVersion;

public interface HardwareVersionProvider {
   /** The versions the target supports, lowest first. */
   List<HardwareVersion> getSupportedVersions();

   /** The version to use when the descriptor names none; null if nothing is supported. */
   HardwareVersion getDefaultVersion();
}
