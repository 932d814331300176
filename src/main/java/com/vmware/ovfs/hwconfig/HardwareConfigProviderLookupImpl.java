/*
 * Spring component that collects the target's capabilities through the base class and wraps them
 * in a new HardwareConfigProviderImpl, reporting lookup problems as provider warnings.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.ovf.hardware.config.HardwareConfigurationProvider;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.activities.state.TargetInfo;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class HardwareConfigProviderLookupImpl extends HardwareConfigLookupBase implements HardwareConfigProviderLookup {

	@Override
	protected void addIssues(IssuesCallback callback, MessageKeys hwCfgMessage, Object... args) {
		HardwareConfigIssueCommons.addIssueGettingProvider(callback, hwCfgMessage, args);
	}

	/**
	 * A provider is always returned; with no capabilities, its getFor yields the lenient
	 * configuration.
	 */
	@Override
	public HardwareConfigurationProvider getProvider(TargetInfo targetInfo, IssuesCallback callback) {
		Collection<ESXCapability> capabilities = getCapabilities(targetInfo, callback);
		return new HardwareConfigProviderImpl(capabilities, callback);
	}
}
