/*
 * Resolves the vSphere ConfigOption for a cluster, optionally narrowed to one host, and a VM
 * hardware version, where a null version asks for the newest one. HardwareConfigCache is checked
 * first, and a hit finishes with no vCenter call. On a miss the work runs over three phases.
 * phaseBegin asks the cluster for its environment browser, phaseQueryConfigOption reads that
 * answer and sends the config option query, and phaseQueryConfigOptionResult reads the query's
 * answer. Each request is tied to its answer in the next phase by a NamedFuture name. If vCenter
 * rejects the version, the query is retried once with a null version.
 */
package com.vmware.vdcs.vm.activities;

import com.vmware.ovfs.hwconfig.HardwareConfigCache;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vdcs.vm.MessageKeys;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.NamedFuture;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimActivityAdapter;

import java.util.Collection;

import javax.persistence.Transient;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * An Activity to retrieve the ConfigOption instance associated with the specified
 * cluster/host and
 * virtual machine hardware version. If the hardware version is null, it will
 * find the newest config option
 * supported by the host.
 */
@TransientActivity
public class GetEnvironmentBrowserConfigOptionActivity extends SimpleActivity<ConfigOption> {

   /**
    * Calling a phase method on this instance returns the Phase to run next, with its argument, and
    * does not run the method at once.
    */
   private static final GetEnvironmentBrowserConfigOptionActivity PHASES =
         Phases.of(GetEnvironmentBrowserConfigOptionActivity.class);

   private static final Logger logger = LoggerHelper.getLogger(
         GetEnvironmentBrowserConfigOptionActivity.class.getName());

   /**
    * Links the getEnvironmentBrowser request sent in phaseBegin to the result read in
    * phaseQueryConfigOption.
    */
   private static final String FUTURE_GET_ENV_BROWSER = "crGetEnvBrowser";

   /**
    * Links the queryConfigOption request sent in phaseQueryConfigOption to the result read in
    * phaseQueryConfigOptionResult.
    */
   private static final String FUTURE_QUERY_CONFIG_OPTION = "envBrowserQueryConfigOptionDesc";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Transient
   private final VimActivityAdapter vimActivityAdapter = new VimActivityAdapter(this);

   @Autowired
   private HardwareConfigCache configCache;

   /**
    * Required; the environment browser is always taken from this cluster, even when a host is
    * given.
    */
   private ManagedObjectReference clusterMoref;

   /**
    * Optional; when null, the cache search covers every cached host of the cluster and the query
    * is not limited to a host.
    */
   private ManagedObjectReference hostMoref;

   /**
    * Null means the newest config option; it is also the key used for cache lookups.
    */
   private String vmHardwareVersion;

   /**
    * Set in phaseQueryConfigOption and reused in the result phase's NotFound error.
    */
   private ManagedObjectReference envBrowserMoref;

   public GetEnvironmentBrowserConfigOptionActivity(
         ManagedObjectReference clusterMoref,
         ManagedObjectReference hostMoref,
         String vmHardwareVersion) {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());

      this.clusterMoref = clusterMoref;
      this.hostMoref = hostMoref;
      this.vmHardwareVersion = vmHardwareVersion;
   }

   public GetEnvironmentBrowserConfigOptionActivity(
         ManagedObjectReference clusterMoref,
         String vmHardwareVersion) {

      this(clusterMoref, null, vmHardwareVersion);
   }

   /**
    * With this constructor every field stays null, so phaseBegin finishes at once with
    * InvalidArgument.
    */
   public GetEnvironmentBrowserConfigOptionActivity() {
   }

   @SneakyThrows
   public Phase phaseBegin() {
      if (clusterMoref == null) {
         // A missing cluster fails the activity before the cache or vCenter is touched.
         return finish(new VapiErrorBuilder(InvalidArgument.class).build());
      }

      ConfigOption cached = getFromConfigCache();
      if (cached != null) {
         logger.trace("Got config option from cache");
         return finish(cached);
      }

      // The handle is only needed to send the request; try-with-resources gives it back before the
      // next phase runs.
      try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
         // First get Cluster Compute Resource environment browser reference

         ComputeResource crStub = (ComputeResource) vimActivityAdapter.createStub(
               ComputeResource.class,
               clusterMoref,
               vcVimHandle);

         // Getting the environment browser managed object ref from the specified compute resource
         crStub.getEnvironmentBrowser(new NamedFuture(FUTURE_GET_ENV_BROWSER));

         // The version goes in as an argument, not through the field, so a retry can pass null
         // without changing vmHardwareVersion.
         return PHASES.phaseQueryConfigOption(vmHardwareVersion);
      }
   }

   private ConfigOption getFromConfigCache() {
      // A given host is looked up alone, and a miss for it does not fall back to the cluster's
      // other hosts.
      if (hostMoref != null) {
         String hostId = IdUtils.toVapiId(hostMoref);
         return getFromConfigCache(hostId);
      } else {
         String crId = IdUtils.toVapiId(clusterMoref);
         Collection<String> hostIds = configCache.getHostsForComputeResource(crId);
         // A null collection means the cluster was never cached; an empty one means it was cached
         // with no hosts. Both count as a miss.
         if (hostIds == null) {
            logger.trace("Didn't have hosts cached for {0}", crId);
            return null;
         }
         if (hostIds.isEmpty()) {
            logger.trace("Zero hosts cached for {0}", crId);
            return null;
         }
         // The first host that gives an option wins; for example, if h1 has no cached build and h2
         // maps to a build with an option for the version, h2's option is returned.
         for (String hostId : hostIds) {
            ConfigOption configOption = getFromConfigCache(hostId);
            if (configOption != null) {
               return configOption;
            }
         }
      }
      logger.trace("Failed to find cached hardware config");
      return null;
   }

   /**
    * Two-step lookup: host id gives the build, then build plus vmHardwareVersion gives the option.
    * A null at either step is a miss.
    */
   private ConfigOption getFromConfigCache(String hostId) {
      String build = configCache.getBuildForHost(hostId);
      if (build == null) {
         logger.trace("No build cached for host {0}", hostId);
         return null;
      }

      ConfigOption configOption = configCache.getConfigOption(build, vmHardwareVersion);
      if (configOption == null) {
         logger.trace("No config option for build {0} version {1}", build, vmHardwareVersion);
         return null;
      }

      return configOption;
   }

   @SneakyThrows
   public Phase phaseQueryConfigOption(String hardwareVersion) {
      try {
         ComputeResource crStub = (ComputeResource) this.vimActivityAdapter.getResultStub(
               ComputeResource.class, FUTURE_GET_ENV_BROWSER);

         // Reads the environment browser returned by the request from phaseBegin. A deleted
         // cluster surfaces here as ManagedObjectNotFound.
         envBrowserMoref = crStub.getEnvironmentBrowser();
      } catch (ManagedObjectNotFound e) {
         return finish(VapiErrorBuilder.build(NotFound.class,
               MessageKeys.object_not_found,
               clusterMoref));
      }

      // A cluster with no environment browser is reported as having no available hosts.
      if (envBrowserMoref == null) {
         return finish(VapiErrorBuilder.build(NotAllowedInCurrentState.class,
               MessageKeys.cluster_has_no_available_hosts,
               VdcsUtil.getClusterName(clusterMoref)));
      }

      try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
         EnvironmentBrowser envBrowserStub = (EnvironmentBrowser) vimActivityAdapter.createStub(
               EnvironmentBrowser.class,
               envBrowserMoref,
               vcVimHandle);

         // Querying virtual machine config option descriptor
         envBrowserStub.queryConfigOption(hardwareVersion, hostMoref,
               new NamedFuture(FUTURE_QUERY_CONFIG_OPTION));

         return PHASES.phaseQueryConfigOptionResult(hardwareVersion);
      }
   }

   public Phase phaseQueryConfigOptionResult(
         String hardwareVersion) {
      ConfigOption configOption;

      try {
         EnvironmentBrowser envBrowserStub = (EnvironmentBrowser) vimActivityAdapter.getResultStub(
               EnvironmentBrowser.class, FUTURE_QUERY_CONFIG_OPTION);

         // Reads the ConfigOption delivered under FUTURE_QUERY_CONFIG_OPTION, with the same
         // version and host as the request.
         configOption = envBrowserStub.queryConfigOption(hardwareVersion, hostMoref);
      } catch (ManagedObjectNotFound e) {
         return finish(VapiErrorBuilder.build(NotFound.class,
               MessageKeys.object_not_found,
               envBrowserMoref));
      } catch (com.vmware.vim.binding.vmodl.fault.InvalidArgument e) {
         logger.info(e, "vCenter did not recognize version '{0}', will pick the newest instead",
               vmHardwareVersion);
         // Retrying only a non-null version stops a loop. For example, an unknown version is
         // retried once as null, and if null is rejected too the fault finishes the activity.
         if (hardwareVersion == null) {
            return finish(e);
         } else {
            // The retry goes back through phaseQueryConfigOption, which reads the environment
            // browser result again and sends a new query with a null version.
            return PHASES.phaseQueryConfigOption(null);
         }
      }

      return finish(configOption);
   }
}
