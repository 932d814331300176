package com.vmware.ovfs.hwconfig;

import com.vmware.ovf.hardware.config.HardwareConfigurationProvider;
import com.vmware.ovfs.activities.state.TargetInfo;

/**
 * Interface provided the for lookup of {@link HardwareConfigurationProvider}
 * objects.
 */
public interface HardwareConfigProviderLookup {

	/**
	 * Gets the provider for a particular target.
	 * 
	 * @param targetInfo The target info object.
	 * @param callback The callback object.
	 * @return The provider object. In case of error, the provider object will
	 *         be empty (invalid params or providing default fallback). However,
	 *         the error details will be available in the callback object.
	 */
	HardwareConfigurationProvider getProvider(TargetInfo targetInfo, IssuesCallback callback);
}
