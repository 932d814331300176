/*
 * Resolves the ESX capabilities that apply to a deployment target by walking the cached mappings
 * from resource pool to compute resource, from compute resource to hosts, from host to build, and
 * from build to capability. Each missing link reports an issue through the subclass's addIssues
 * hook and contributes an empty collection, so a partial result holds only hosts whose whole chain
 * is cached. The cache is injected by Spring, and setConfigCache lets tests replace it.
 */
package com.vmware.ovfs.hwconfig;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The base class for dependent classes which implement the interface for
 * getting the hardware configuration. It implements the logic of getting the
 * ESX capabilities from the cache.
 */
abstract class HardwareConfigLookupBase {

	private static final Logger logger = LoggerHelper.getLogger(HardwareConfigProviderLookupImpl.class);

	/**
	 * Returned whenever a link in the chain is missing; callers only add its contents to their
	 * results, so an unknown host adds nothing.
	 */
	private static final Collection<ESXCapability> CAPABILITIES_UNKNOWN = Collections.emptySet();

	@Autowired
	private HardwareConfigCache configCache;

	@VisibleForTesting
	public void setConfigCache(HardwareConfigCache configCache) {
		this.configCache = configCache;
	}

	/**
	 * Adds issues to callback object.
	 * 
	 * @param callback The callback object.
	 * @param hwCfgMessage The error message.
	 * @param args Message arguments.
	 */
	protected abstract void addIssues(IssuesCallback callback, MessageKeys hwCfgMessage, Object... args);

	/**
	 * Two cache reads, host to build and then build to capability; the result holds at most one
	 * capability.
	 */
	private Collection<ESXCapability> getCapabilitiesForHost(String hostId, IssuesCallback callback) {
		String build = configCache.getBuildForHost(hostId);
		if (build == null) {
			logger.debug("Build is not known for host {0}", hostId);
			addIssues(callback, MessageKeys.unknown_build_for_host, hostId);
			return CAPABILITIES_UNKNOWN;
		}
		ESXCapability forBuild = configCache.getForESXBuild(build);
		if (forBuild == null) {
			logger.debug("Configs are not known for build {0} (host {1})", build, hostId);
			addIssues(callback, MessageKeys.no_config_for_build, build);
			return CAPABILITIES_UNKNOWN;
		}
		logger.trace("Got capabilities for host {0} (build {1}): {2}", hostId, build, forBuild);
		return Collections.singleton(forBuild);
	}

	/**
	 * A null host list counts as unknown and reports an issue, but an empty list yields an empty
	 * result with no issue. A host without a build keeps the loop going: three hosts with one
	 * unknown build give two capabilities and one issue. Hosts sharing a build each add their
	 * capability here; HardwareConfigProviderImpl removes those duplicates later.
	 */
	private Collection<ESXCapability> getCapabilitiesForComputeResource(String crId, IssuesCallback callback) {
		Collection<String> hostIds = configCache.getHostsForComputeResource(crId);
		if (hostIds == null) {
			logger.debug("Hosts are not known for compute resource {0}", crId);
			addIssues(callback, MessageKeys.unknown_hosts_for_cr, crId);
			return CAPABILITIES_UNKNOWN;
		}
		Collection<ESXCapability> result = new ArrayList<>(hostIds.size());
		for (String hostId : hostIds) {
			Collection<ESXCapability> forHost = getCapabilitiesForHost(hostId, callback);
			result.addAll(forHost);
		}
		logger.trace("Got capabilities for compute resource {0}: {1}", crId, result);
		return result;
	}

	/**
	 * Only maps the pool to its compute resource; all host-level issues come from the compute
	 * resource walk.
	 */
	private Collection<ESXCapability> getCapabilitiesForResourcePool(String rpId, IssuesCallback callback) {
		String crId = configCache.getComputeResourceForResourcePool(rpId);
		if (crId == null) {
			logger.debug("Compute resource is not known for {0}", rpId);
			addIssues(callback, MessageKeys.unknown_cr_for_rp, rpId);
			return CAPABILITIES_UNKNOWN;
		}
		Collection<ESXCapability> result = getCapabilitiesForComputeResource(crId, callback);
		logger.trace("Got capabilities for resource pool {0}: {1}", rpId, result);
		return result;
	}

	/**
	 * An RP target that carries a host system id is resolved through that host alone, so the
	 * resource pool mapping is not consulted. A PROBE target yields no capabilities, which makes
	 * the provider fall back to the lenient configuration. Any other type raises an
	 * AssertionError.
	 */
	protected Collection<ESXCapability> getCapabilities(TargetInfo targetInfo, IssuesCallback callback) {
		TargetInfo.Type type = targetInfo.getType();
		switch (type) {
		case RP:
			String rpId = IdUtils.toVapiId(targetInfo.getTargetId());
			String hostId = targetInfo.getHostSystemId();
			if (hostId != null) {
				return getCapabilitiesForHost(hostId, callback);
			}
			return getCapabilitiesForResourcePool(rpId, callback);
		case PROBE:
			return Collections.emptySet();
		default:
			throw new AssertionError("Unexpected target type " + type);
		}
	}
}
