package com.vmware.ovfs.hwconfig;

import com.vmware.vim.binding.vim.vm.ConfigOption;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

/**
 * The cache implementation for the provided ESX capabilities and for various
 * mappings.
 */
@Component
public class HardwareConfigCache {

	/**
	 * Keys are the build strings stored as values in hostToBuild, so both maps must use the same
	 * build format.
	 */
	private final TimestampedMap<String, ESXCapability> buildToCapability = new TimestampedMap<>(2147483647L,
			"buildToCapability");

	private final TimestampedMap<Pair<String, String>, ConfigOption> buildAndVersionToConfigOption = new TimestampedMap<>(
			2147483647L, "buildAndVersionToConfigOption");

	private final TimestampedMap<String, String> hostToBuild = new TimestampedMap<>("hostToBuild");

	/**
	 * Values are host ids that HardwareConfigLookupBase then looks up as keys in hostToBuild.
	 */
	private final TimestampedMap<String, Collection<String>> crToHosts = new TimestampedMap<>(1L, "crToHosts");

	/**
	 * Values are compute resource ids that HardwareConfigLookupBase then looks up as keys in
	 * crToHosts.
	 */
	private final TimestampedMap<String, String> rpToCr = new TimestampedMap<>(2147483647L, "rpToCr");

	private final TimestampedMap<String, Collection<String>> vdcToCrs = new TimestampedMap<>(2147483647L,
			"vdcToCrs");

	/**
	 * Every map must be listed here, or invalidate() and clear() will not reach it.
	 */
	private final Collection<TimestampedMap<?, ?>> allMaps = Arrays.asList(buildToCapability,
			buildAndVersionToConfigOption, hostToBuild, crToHosts, rpToCr, vdcToCrs);

	/**
	 * Checks if up-to-date ESX capabilities for a particular build are available
	 * in the cache.
	 */
	public boolean hasUpToDateForESXBuild(String build) {
		return buildToCapability.hasUpToDateValue(build);
	}

	/**
	 * Returns all cached builds.
	 */
	public Collection<String> getBuilds() {
		return buildToCapability.getKeys();
	}

	/**
	 * Gets cached ESX capabilities for a particular build.
	 */
	public ESXCapability getForESXBuild(String build) {
		return buildToCapability.get(build);
	}

	/**
	 * Puts ESX capabilities for a particular build in the cache.
	 */
	public void putForESXBuild(String build, ESXCapability esxCapability) {
		buildToCapability.put(build, esxCapability);
	}

	/**
	 * ImmutablePair compares by its elements, so two keys built from equal build and version
	 * strings find the same entry.
	 */
	private static Pair<String, String> createBuildAndVersionKey(String build, String vmxVersion) {
		return ImmutablePair.of(build, vmxVersion);
	}

	/**
	 * Checks if up-to-date config option for a particular build and VMX version
	 * is available in the cache.
	 */
	public boolean hasUpToDateConfigOption(String build, String vmxVersion) {
		Pair<String, String> key = createBuildAndVersionKey(build, vmxVersion);
		return buildAndVersionToConfigOption.hasUpToDateValue(key);
	}

	/**
	 * Returns cached config option for the particular build and VMX version.
	 */
	public ConfigOption getConfigOption(String build, String vmxVersion) {
		Pair<String, String> key = createBuildAndVersionKey(build, vmxVersion);
		return buildAndVersionToConfigOption.get(key);
	}

	/**
	 * Puts config option for a particular build and VMX version in the cache.
	 */
	public void putConfigOption(String build, String vmxVersion, ConfigOption configOption) {
		Pair<String, String> key = createBuildAndVersionKey(build, vmxVersion);
		buildAndVersionToConfigOption.put(key, configOption);
	}

	/**
	 * Checks if up-to-date build info for a particular host is available in
	 * cache.
	 */
	public boolean hasUpToDateForHost(String hostId) {
		return hostToBuild.hasUpToDateValue(hostId);
	}

	/**
	 * Returns cached build info for a particular host.
	 */
	public String getBuildForHost(String hostId) {
		// A null result is read by HardwareConfigLookupBase as an unknown build, and an issue is
		// reported.
		return hostToBuild.get(hostId);
	}

	/**
	 * Puts build for a particular host in the cache.
	 */
	public void putBuildForHost(String hostId, String build) {
		hostToBuild.put(hostId, build);
	}

	/**
	 * Checks if up-to-date host references for a particular compute resource
	 * are available in the cache.
	 */
	public boolean hasUpToDateForComputeResource(String crId) {
		return crToHosts.hasUpToDateValue(crId);
	}

	/**
	 * Returns cached host references for a particular compute resource.
	 */
	public Collection<String> getHostsForComputeResource(String crId) {
		// A null result means the hosts are unknown and is reported as an issue. An empty
		// collection is not an error; it just gives no capabilities.
		return crToHosts.get(crId);
	}

	/**
	 * Puts host references for a particular compute resource in the cache.
	 */
	public void putHostsForComputeResource(String crId, Collection<String> hostMorefs) {
		crToHosts.put(crId, hostMorefs);
	}

	/**
	 * Checks if up-to-date compute resource references for a particular vDC
	 * are available in the cache.
	 */
	public boolean hasUpToDateForVdc(String vdcId) {
		return vdcToCrs.hasUpToDateValue(vdcId);
	}

	/**
	 * Returns cached compute resource references for a particular vDC.
	 */
	public Collection<String> getComputeResourcesForVdc(String vdcId) {
		return vdcToCrs.get(vdcId);
	}

	/**
	 * Puts compute resource references for a particular vDC in the cache.
	 */
	public void putComputeResourcesForVdc(String vdcId, Collection<String> crIds) {
		vdcToCrs.put(vdcId, crIds);
	}

	/**
	 * Checks if up-to-date compute resources for a particular resource pool is
	 * available in the cache.
	 */
	public boolean hasUpToDateForResourcePool(String rpId) {
		return rpToCr.hasUpToDateValue(rpId);
	}

	/**
	 * Returns cached compute resource reference for a particular resource pool.
	 */
	public String getComputeResourceForResourcePool(String rpId) {
		// A null result is reported by HardwareConfigLookupBase as an unknown compute resource.
		return rpToCr.get(rpId);
	}

	/**
	 * Puts compute resource reference for a particular resource pool in the
	 * cache.
	 */
	public void putComputeResourceForResourcePool(String rpId, String crId) {
		rpToCr.put(rpId, crId);
	}

	/**
	 * Invalidates all caches.
	 */
	public void invalidate() {
		// Applies to every map in allMaps, whatever lifetime each map was created with.
		for (TimestampedMap<?, ?> map : allMaps) {
			map.invalidate();
		}
	}

	/**
	 * Applies to every map in allMaps. Unlike invalidate(), this calls TimestampedMap.clear on
	 * each map.
	 */
	public void clear() {
		for (TimestampedMap<?, ?> map : allMaps) {
			map.clear();
		}
	}
}
