/*
 * Holds the hardware configurations of one VMX version, keyed by OS id. The map is kept exactly as
 * passed to the constructor. Lookups and the OS id set read straight from it.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.ovf.hardware.config.HardwareConfiguration;

import java.util.Collection;
import java.util.Map;

/**
 * VMX capability. Keeps track of HW configs for a specific VMX capability.
 */
public class VMXCapability {

    private final String vmxVersion;
    private final Map<String, HardwareConfiguration> osToHardwareConfig;

    public VMXCapability(String vmxVersion, Map<String, HardwareConfiguration> osToHardwareConfig) {
        this.vmxVersion = vmxVersion;
        this.osToHardwareConfig = osToHardwareConfig;
    }

    public String getVmxVersion() {
        return this.vmxVersion;
    }

    public Collection<String> getOsIds() {
        // keySet returns a live view of the map, so callers copy it before sorting it, as
        // SanityCheckHandler does.
        return this.osToHardwareConfig.keySet();
    }

    public HardwareConfiguration getByOsId(String osId) {
        return this.osToHardwareConfig.get(osId);
    }

    @Override
    public String toString() {
        return this.vmxVersion;
    }
}
