/*
 * Chooses the hardware configuration for a hardware version and guest OS across a set of ESX
 * capabilities. A single matching config is returned as is, and several are combined in a
 * CompositeHardwareConfig. Hosts lacking the OS fall back to "otherGuest", and the lenient
 * configuration is used when nothing can be determined. Problems are reported to the callback as
 * config warnings rather than thrown, apart from a null hardware version.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.ovf.hardware.HardwareVersion;
import com.vmware.ovf.hardware.config.HardwareConfiguration;
import com.vmware.ovf.hardware.config.HardwareConfigurationProvider;
import com.vmware.ovf.hardware.config.LenientHardwareConfiguration;
import com.vmware.ovfs.MessageKeys;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

class HardwareConfigProviderImpl implements HardwareConfigurationProvider {

	private static final Logger logger = LoggerHelper.getLogger(HardwareConfigProviderImpl.class);

	private final Collection<ESXCapability> esxCapabilities;

	private final IssuesCallback issuesCallback;

	/**
	 * Ctor.
	 * 
	 * @param esxCapabilities The ESX capabilities.
	 * @param callback The issues callback.
	 * @throws NullPointerException When the reference to the ESX capabilities
	 *             is {@code null}.
	 */
	public HardwareConfigProviderImpl(Collection<ESXCapability> esxCapabilities, IssuesCallback callback) {
		// Removes duplicate builds: a later capability with the same build replaces the earlier
		// value but keeps its first position, so builds A, B, A' give [A', B]. A null collection
		// fails here with a NullPointerException.
		Map<String, ESXCapability> byBuild = new LinkedHashMap<>();
		for (ESXCapability esxCapability : esxCapabilities) {
			byBuild.put(esxCapability.getBuild(), esxCapability);
		}
		this.esxCapabilities = new ArrayList<>(byBuild.values());
		this.issuesCallback = callback;
	}

	IssuesCallback getIssuesCallback() {
		return issuesCallback;
	}

	private void addIssue(MessageKeys hwCfgMessage, Object... args) {
		HardwareConfigIssueCommons.addIssueGettingConfig(issuesCallback, hwCfgMessage, args);
	}

	@Override
	public HardwareConfiguration getFor(HardwareVersion hwVersion, String osId) {
		logger.trace("Getting hardware config for {0} (OS: {1})...", hwVersion, osId);
		if (hwVersion == null) {
			throw new IllegalArgumentException("The hardware version cannot be null");
		}
		// Happens for probe targets or when every lookup link was unknown; no issue is added here
		// because the lookup already reported it.
		if (esxCapabilities.isEmpty()) {
			logger.trace("No ESX capabilities, defaulting to lenient for {0} (OS: {1})", hwVersion, osId);
			return LenientHardwareConfiguration.getInstance();
		}
		Collection<HardwareConfiguration> configs = new ArrayList<>(esxCapabilities.size());
		Collection<ESXCapability> missingVmx = new ArrayList<>();
		Collection<ESXCapability> missingOs = new ArrayList<>();
		String vmxVersion = hwVersion.getName();
		Set<String> supportedVmx = new HashSet<>();
		// Sorts each capability into one of three groups: it lacks the VMX version, it lacks the
		// OS, or it contributes a config. supportedVmx collects the versions offered by hosts
		// lacking the requested one, for the error message.
		for (ESXCapability esxCapability : esxCapabilities) {
			VMXCapability vmxCapability = esxCapability.getForVmxVersion(vmxVersion);
			if (vmxCapability == null) {
				missingVmx.add(esxCapability);
				supportedVmx.addAll(esxCapability.getVmxVersions());
				continue;
			}
			HardwareConfiguration config = vmxCapability.getByOsId(osId);
			if (config == null) {
				missingOs.add(esxCapability);
				continue;
			}
			configs.add(config);
		}
		// Now see if we got results for all...
		int totalCount = esxCapabilities.size();
		int missingVmxCount = missingVmx.size();
		int supportingVmxCount = totalCount - missingVmxCount;
		int missingOsCount = missingOs.size();
		// Only when no host supports the version is an issue raised; configs is then empty and the
		// lenient default is returned. If only some hosts lack the version, they are ignored and
		// the rest decide.
		if (supportingVmxCount == 0) {
			// The specified hardware version is not supported on any of the
			// ESXi hosts
			logger.debug("HW version {0} is not supported on any of {1}", hwVersion, missingVmx);
			List<String> supportedVmxAsList = new ArrayList<>(supportedVmx);
			Collections.sort(supportedVmxAsList);
			addIssue(MessageKeys.hardware_version_not_supported, vmxVersion, supportedVmxAsList);
		} else if (missingOsCount > 0) {
			// The OS is not supported on at least one of the ESX hosts
			String defOsId = "otherGuest";
			// If any supporting host lacks the OS, every OS-specific config is dropped and rebuilt
			// from otherGuest, so all hosts use the same guest profile.
			configs.clear();
			// A blank OS id still falls back to otherGuest, but without an OS issue.
			if (StringUtils.isNotBlank(osId)) {
				logger.debug("OS {0} is not supported on {1}", osId, missingOs);
				// With three hosts supporting the version, one lacking the OS reports
				// os_not_supported_on_all, while all three lacking it report os_not_supported.
				if (missingOsCount != supportingVmxCount) {
					// Partial
					addIssue(MessageKeys.os_not_supported_on_all, osId, defOsId);
				} else {
					addIssue(MessageKeys.os_not_supported, osId, defOsId);
				}
			}
			Collection<ESXCapability> missingDefOs = new ArrayList<>();
			for (ESXCapability esxCapability : esxCapabilities) {
				VMXCapability vmxCapability = esxCapability.getForVmxVersion(vmxVersion);
				if (vmxCapability == null) {
					// Hosts not supporting the VMX version are skipped silently.
					continue;
				}
				HardwareConfiguration config = vmxCapability.getByOsId(defOsId);
				if (config != null) {
					configs.add(config);
				} else {
					missingDefOs.add(esxCapability);
				}
			}
			// A single host without otherGuest discards every fallback config, which leads to the
			// lenient default.
			if (missingDefOs.size() > 0) {
				logger.warn("Default OS {0} is not supported on {1}", defOsId, missingDefOs);
				addIssue(MessageKeys.default_os_not_supported, defOsId);
				configs.clear();
			}
		}
		// Several per-host configs, one per distinct build with the version, are merged into a
		// composite.
		if (configs.size() > 1) {
			logger.trace("Hardware config for {0} (OS: {1}) is composed of {2}", hwVersion, osId, configs);
			return new CompositeHardwareConfig(configs);
		}
		if (configs.size() == 1) {
			HardwareConfiguration singleton = configs.iterator().next();
			logger.trace("Hardware config for {0} (OS: {1}) is {2}", hwVersion, osId, singleton);
			return singleton;
		}
		// No config could be determined
		logger.trace("Could not determine config for {0} (OS: {1}), will default to lenient", hwVersion, osId);
		// Reached when no host supports the version or the otherGuest fallback failed.
		return LenientHardwareConfiguration.getInstance();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("esxCapabilities", esxCapabilities).toString();
	}
}
