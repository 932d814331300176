/*
 * Checks whether a resource pool can host a VM of the requested hardware version, and finishes
 * with the pool's owning compute resource on success or with a vAPI error otherwise. phaseBegin
 * first tries the hardware config cache, walking from resource pool to compute resource, then to
 * hosts, ESX builds and finally VMX versions; only the host list is fetched asynchronously on that
 * path. Any cache miss falls back to vCenter queries: the pool's owner, then the compute
 * resource's environment browser, then its config option descriptors. Each request is issued under
 * a NamedFuture in one phase, and the phase method returned through PHASES reads the result.
 * computeResourceMoref is shared across phases and is the value returned on success.
 */
package com.vmware.vdcs.vm.activities;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfAssumptions;
import com.vmware.ovfs.hwconfig.ESXCapability;
import com.vmware.ovfs.hwconfig.HardwareConfigCache;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.NamedFuture;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimActivityAdapter;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Transient;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ValidateResourcePoolTargetActivity extends
      SimpleActivity<ManagedObjectReference> {

   private static final Logger logger = LoggerHelper.getLogger(ValidateResourcePoolTargetActivity.class);
   /**
    * Used to name the next phase. A request method returns PHASES.phaseX() so that phaseX runs as
    * a later phase, after the named future it reads has been issued.
    */
   private final static ValidateResourcePoolTargetActivity PHASES = Phases
         .<ValidateResourcePoolTargetActivity>of(ValidateResourcePoolTargetActivity.class);

   /**
    * Each name is passed to a NamedFuture when a request is made and must match the name later
    * given to getResultStub. If the two strings differ, a phase reads the wrong result or no
    * result.
    */
   private static final String FUTURE_CR_GET_HOST = "rpGetHost";
   private static final String FUTURE_RP_GET_OWNER = "rpGetOwner";
   private static final String FUTURE_GET_ENV_BROWSER = "crGetEnvBrowser";
   private static final String FUTURE_QUERY_CONFIG_OPTION_DESC = "envBrowserQueryConfigOptionDesc";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /**
    * Creates the stubs whose asynchronous calls complete into named futures, and retrieves those
    * completed results in the following phase.
    */
   @Transient
   private final VimActivityAdapter vimActivityAdapter = new VimActivityAdapter(
         this);

   @Autowired
   private HardwareConfigCache configCache;

   /**
    * May be null. In that case both the cache path and the descriptor filter report success
    * without checking versions.
    */
   private String hwVersion;
   private ManagedObjectReference resourcePoolMoRef;

   /**
    * Set either from the cache mapping or from the owner query, and always assigned before
    * success() is reached, since success() hands it back as the activity result.
    */
   private ManagedObjectReference computeResourceMoref;

   /**
    * Used for direct creation and gives the activity a fresh handle and entity id; the no-argument
    * constructor leaves all fields to Spring injection.
    */
   public ValidateResourcePoolTargetActivity(String hwVersion,
         ManagedObjectReference resourcePoolMoRef) {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());

      this.hwVersion = hwVersion;
      this.resourcePoolMoRef = resourcePoolMoRef;
   }

   // default constructor for bean instantiation via Spring DI.
   public ValidateResourcePoolTargetActivity() {

   }

   @Override
   public Phase phaseBegin() {
      if (resourcePoolMoRef == null) {
         // No resource pool reference was given, so there is nothing to validate.
         final Error error = new VapiErrorBuilder(InvalidArgument.class)
               .append(MessageKeys.invalid_rp_target_no_ref)
               .build();
         return finish(error);
      }

      return validateByCache();
   }

   // Try to do validation by using data in the cache. If not sufficient
   // information in the cache to fulfill the request, fall back to querying VC.
   @SneakyThrows
   private Phase validateByCache() {
      final String rpId = IdUtils.toVapiId(resourcePoolMoRef);
      final String crId = configCache.getComputeResourceForResourcePool(rpId);
      // A null mapping means the cache does not know this pool, so the whole query path runs,
      // starting with the owner lookup.
      if (crId == null) {
         logger.trace("Cache is not up-to-date wrt resource pool {0}", rpId);
         return validateByQuery();
      }
      computeResourceMoref = IdUtils.getMoRef(crId);

      // When no version is requested, knowing the owning compute resource is enough, so no host
      // lookup is made.
      if (hwVersion == null) {
         return success();
      }

      // The handle is borrowed only to issue the request and is returned when the try block
      // closes. The result is read in the next phase through the future name, not through this
      // handle.
      try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
         logger.trace("Requesting hosts in {0}...", computeResourceMoref);
         ComputeResource cr = vimActivityAdapter.createStub(ComputeResource.class, computeResourceMoref, vcVimHandle);
         cr.getHost(new NamedFuture(FUTURE_CR_GET_HOST));
         logger.trace("Requested hosts in {0}", computeResourceMoref);
      }

      return PHASES.phaseGetHostsResult();
   }

   public Phase phaseGetHostsResult() {
      logger.trace("Getting hosts in {0}...", computeResourceMoref);

      ComputeResource cr = vimActivityAdapter.getResultStub(ComputeResource.class, FUTURE_CR_GET_HOST);
      ManagedObjectReference[] hostMorefs = cr.getHost();
      // A null host array is treated as missing cache data. Validation moves to the environment
      // browser query, skipping the owner lookup because the compute resource is already known.
      if (hostMorefs == null) {
         logger.trace("No hosts in {0} from cache lookup", computeResourceMoref);
         return validateByQueryHavingComputeResource();
      }
      Collection<String> hostIds = IdUtils.morefToVapiIds(Arrays.asList(hostMorefs));
      logger.trace("Got hosts in {0}: {1}", computeResourceMoref, hostIds);

      return validateByCacheHavingHosts(hostIds);
   }

   /**
    * Any host without a cached build, or any build whose capability entry is not up to date,
    * aborts to the query path. For example, hosts h1 and h2 with builds b1 and b1 give builds
    * {b1}; if b1 lists versions A and B and hwVersion is B, the result is success. An empty host
    * list gives an empty version set and ends in noCompatibleHosts.
    */
   private Phase validateByCacheHavingHosts(Collection<String> hostIds) {
      // Collect ESX builds in hosts.
      final Set<String> builds = new HashSet<>();
      for (String hostId : hostIds) {
         final String build = configCache.getBuildForHost(hostId);
         if (build == null) {
            logger.trace("Cache is not up-to-date wrt host {0}", hostId);
            return validateByQueryHavingComputeResource();
         }
         builds.add(build);
      }

      // Collect VMX versions to which ESX builds of interested host conform.
      final Set<String> vmxVersions = new HashSet<>();
      for (String build : builds) {
         if (!configCache.hasUpToDateForESXBuild(build)) {
            logger.trace("Cache is not up-to-date wrt build {0}", build);
            return validateByQueryHavingComputeResource();
         }
         final ESXCapability esxCapability = configCache.getForESXBuild(build);
         final Collection<String> versionsForBuild = esxCapability.getVmxVersions();
         logger.trace("Got versions for build {0}: {1}", build, versionsForBuild);
         vmxVersions.addAll(versionsForBuild);
      }
      logger.trace("Got versions {0} from cache", vmxVersions);

      // Exact string match against the union of versions supported by every distinct build in the
      // compute resource. A single matching build is enough for success.
      if (vmxVersions.contains(hwVersion)) {
         return success();
      } else {
         return noCompatibleHosts();
      }
   }

   /**
    * Full fallback path, used when even the owning compute resource is unknown.
    */
   private Phase validateByQuery() {
      return getComputeResource();
   }

   /**
    * Shorter fallback path, used once computeResourceMoref is set.
    */
   private Phase validateByQueryHavingComputeResource() {
      return getEnvironmentBrowser();
   }

   @SneakyThrows
   private Phase getComputeResource() {
      try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
         logger.trace("Requesting owner of {0}...", resourcePoolMoRef);
         ResourcePool rp = vimActivityAdapter.createStub(ResourcePool.class, resourcePoolMoRef, vcVimHandle);
         rp.getOwner(new NamedFuture(FUTURE_RP_GET_OWNER));
         logger.trace("Requested owner of {0}", resourcePoolMoRef);
         return PHASES.phaseGetComputeResourceResult();
      }
   }

   /**
    * Reads the owner requested in getComputeResource. If the pool no longer exists, the activity
    * ends with a NotFound error naming the pool.
    */
   public Phase phaseGetComputeResourceResult() {
      try {
         logger.trace("Getting owner of {0}...", resourcePoolMoRef);
         ResourcePool rp = vimActivityAdapter.getResultStub(ResourcePool.class, FUTURE_RP_GET_OWNER);
         computeResourceMoref = rp.getOwner();
         logger.trace("Got owner of {0}: {1}", resourcePoolMoRef, computeResourceMoref);
      } catch (ManagedObjectNotFound e) {
         return finish(
               new VapiErrorBuilder(NotFound.class)
                     .append(MessageKeys.resource_pool_not_found, resourcePoolMoRef)
                     .build());
      }

      return getEnvironmentBrowser();
   }

   @SneakyThrows
   private Phase getEnvironmentBrowser() {
      try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
         logger.trace("Requesting environment browser for {0}...", computeResourceMoref);
         ComputeResource computeResource = vimActivityAdapter.createStub(
               ComputeResource.class, computeResourceMoref, vcVimHandle);
         computeResource.getEnvironmentBrowser(new NamedFuture(FUTURE_GET_ENV_BROWSER));
         logger.trace("Requested environment browser for {0}", computeResourceMoref);
         return PHASES.phaseGetEnvironmentBrowserResult();
      }
   }

   /**
    * A missing compute resource is reported with the same resource-pool-not-found message, naming
    * resourcePoolMoRef rather than the compute resource.
    */
   public Phase phaseGetEnvironmentBrowserResult() {
      // May be null.
      final ManagedObjectReference envBrowserMoref;
      try {
         logger.trace("Get environment browser for {0}...", computeResourceMoref);
         ComputeResource computeResource = vimActivityAdapter.getResultStub(ComputeResource.class, FUTURE_GET_ENV_BROWSER);
         envBrowserMoref = computeResource.getEnvironmentBrowser();
         logger.trace("Got environment browser for {0}: {1}", computeResourceMoref,
               envBrowserMoref);
      } catch (ManagedObjectNotFound e) {
         return finish(
               new VapiErrorBuilder(NotFound.class)
                     .append(MessageKeys.resource_pool_not_found, resourcePoolMoRef)
                     .build());
      }

      return queryConfigOptionDescriptor(envBrowserMoref);
   }

   @SneakyThrows
   private Phase queryConfigOptionDescriptor(ManagedObjectReference envBrowserMoref) {
      // No environment browser means no hosts in the cluster, so the target is invalid.
      if (envBrowserMoref == null) {
         // After this call, a null browser ends the activity with an InvalidArgument error naming
         // the pool; no descriptor query is issued.
         OvfAssumptions.assertNoEnvironmentBrowserMeansNoHostsInCluster();
         final Error error = new VapiErrorBuilder(InvalidArgument.class)
               .append(MessageKeys.invalid_rp_target, resourcePoolMoRef)
               .build();
         return finish(error);
      }

      try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
         logger.trace("Requesting config option descriptors...");
         EnvironmentBrowser envBrowser = vimActivityAdapter.createStub(EnvironmentBrowser.class,
               envBrowserMoref, vcVimHandle);
         envBrowser.queryConfigOptionDescriptor(
               new NamedFuture(FUTURE_QUERY_CONFIG_OPTION_DESC));
         logger.trace("Requested config option descriptors");

         return PHASES.phaseQueryConfigOptionDescriptorResult();
      }
   }

   /**
    * Descriptors come back as an array that may be null, and filterHostsOnHardwareVersion handles
    * that case.
    */
   public Phase phaseQueryConfigOptionDescriptorResult() {
      ConfigOptionDescriptor[] descriptors;
      try {
         logger.trace("Get config option descriptors...");
         EnvironmentBrowser envBrowser = vimActivityAdapter.getResultStub(
               EnvironmentBrowser.class, FUTURE_QUERY_CONFIG_OPTION_DESC);
         descriptors = envBrowser.queryConfigOptionDescriptor();
         logger.trace("Got config option descriptors");
      } catch (ManagedObjectNotFound e) {
         return finish(
               new VapiErrorBuilder(NotFound.class)
                     .append(MessageKeys.resource_pool_not_found, resourcePoolMoRef)
                     .build());
      }

      return filterHostsOnHardwareVersion(descriptors);
   }

   private Phase filterHostsOnHardwareVersion(ConfigOptionDescriptor[] descriptors) {
      // A null descriptor array is not treated as a failure; the compute resource is accepted.
      if (descriptors == null) {
         logger.trace("No descriptors, so skipping filtering");
         return success();
      }

      // Without a requested hardware version there is nothing to filter on.
      if (hwVersion == null) {
         return success();
      }

      final Set<ManagedObjectReference> hosts = new HashSet<>();
      // Only descriptors whose key equals hwVersion contribute hosts, and only whether the
      // resulting set is empty matters. Example: keys A with hosts [h1] and B with null hosts;
      // hwVersion A gives {h1} and success, while B gives an empty set and noCompatibleHosts.
      for (ConfigOptionDescriptor descriptor : descriptors) {
         if (hwVersion.equals(descriptor.getKey())) {
            final ManagedObjectReference[] hostsForKey = descriptor.getHost();
            if (hostsForKey != null) {
               CollectionUtils.addAll(hosts, hostsForKey);
            }
         }
      }

      if (hosts.isEmpty()) {
         return noCompatibleHosts();
      }

      return success();
   }

   /**
    * Shared by the cache path and the query path, so both report an incompatible version with the
    * same InvalidArgument message carrying hwVersion.
    */
   private Phase noCompatibleHosts() {
      final Error error = new VapiErrorBuilder(InvalidArgument.class)
            .append(MessageKeys.no_compatible_host_hw_version, hwVersion)
            .build();
      return finish(error);
   }

   /**
    * Ends the activity with the owning compute resource reference as its result.
    */
   private Phase success() {
      return finish(computeResourceMoref);
   }
}
