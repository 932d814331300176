// Stand-in for the OVF library's com.vmware.ovf.hardware.config.HardwareConfigurationProvider (written from this project's calls).
package com.vmware.ovf.hardware.config;

import com.vmware.ovf.hardware.HardwareVersion;

public interface HardwareConfigurationProvider {
   HardwareConfiguration getFor(HardwareVersion version, String osId);
}
