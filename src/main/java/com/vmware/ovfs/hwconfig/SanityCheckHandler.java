/*
 * Checks the cached hardware configurations for problems as a diagnostics check. run first blocks
 * until configs are prefetched for all hosts of the requested data center, then reads the cache.
 * It walks each ESX build, each VMX version of that build in sorted order, and each OS id of that
 * version in sorted order, collecting issue lines as text. Each issue line is tagged with its VMX
 * version and then its build. Any issue at all ends the run with an exception, so a normal return
 * means nothing was found.
 */
package com.vmware.ovfs.hwconfig;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovf.hardware.HardwareVersion;
import com.vmware.ovf.hardware.config.HardwareConfiguration;
import com.vmware.ovfs.internal.diagnostics.DiagnosticsCheckHandler;
import com.vmware.ovfs.internal.diagnostics.DiagnosticsHandlerUtil;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sanity check handler to check for potential issues in the hardware configs.
 */
public class SanityCheckHandler implements DiagnosticsCheckHandler {

    private static final Logger logger = LoggerHelper.getLogger(SanityCheckHandler.class);

    // VMX versions that are no longer supported and thus not reported as unrecognized
    private static final Collection<String> DISCONTINUED_VMX_VERSIONS =
            Arrays.asList(
                    "vmx-03"
            );

    /**
     * Runs the prefetch activity, which fills the cache before anything reads it.
     */
    @Autowired
    private SimpleActivityExecutor executor;

    /**
     * Read by run only after prefetchConfigs returns, so it holds configs for the requested data
     * center.
     */
    @Autowired
    private HardwareConfigCache configCache;

    @Override
    public String getKey() {
        return "hwConfigsSanity";
    }

    @Override
    public String getDescription() {
        return "Do a sanity check of the different HW configs";
    }

    /**
     * Make sure everything has been prefetched for all hosts for the specified dataCenterId.
     * Blocks until the prefetch has completed.
     * @param dataCenterId to prefetch.
     * @throws Exception If anything goes wrong.
     */
    private void prefetchConfigs(String dataCenterId) throws Exception {
        logger.debug("Prefetch for all hosts...");
        // future.get() blocks until the activity is done. If the activity fails, get throws, and
        // that exception leaves run before any check happens.
        ListenableFuture<Void> future = this.executor.submit(new PrefetchForAllHostsActivity(dataCenterId));
        // Wait for the prefetch to complete
        future.get();
        logger.debug("Prefetched for all hosts");
    }

    /**
     * Builds a new list and leaves the input unchanged; order is kept. For example, ["A", "B"]
     * with " on vmx-07" gives ["A on vmx-07", "B on vmx-07"].
     */
    private static Collection<String> suffix(Collection<String> collection, String suffixWith) {
        Collection<String> result = new ArrayList<String>(collection.size());
        for (String s : collection) {
            String suffixed = new StringBuilder().append(s).append(suffixWith).toString();
            result.add(suffixed);
        }
        return result;
    }

    private Collection<String> determineIssuesInVMXCapability(VMXCapability vmxCapability) {
        Collection<String> result = new ArrayList<String>();

        String vmxVersion = vmxCapability.getVmxVersion();
        logger.debug("Testing {0}...", vmxVersion);

        String suffix = new StringBuilder().append(" on ").append(vmxVersion).toString();

        HardwareVersion hwVersion = HardwareVersion.getByName(vmxVersion);
        // An unknown name is only reported if it is not in DISCONTINUED_VMX_VERSIONS. "vmx-03" is
        // listed there, so no line is added for it even though getByName returns null for it.
        if ((hwVersion == null) && (!DISCONTINUED_VMX_VERSIONS.contains(vmxVersion))) {
            // Unknown vmx version that is not a discontinued one, report it as an issue

            String infoLine = new StringBuilder().append("Unrecognized vmx: ").append(vmxVersion).toString();
            result.add(infoLine);
        }

        // Collect all os ids in vmx version in alphabetical order
        List<String> osIds = new ArrayList<String>(vmxCapability.getOsIds());
        // Sorting the ids gives the same issue order on every run for the same data.
        Collections.sort(osIds);

        Collection<ConfigOptionAsHardwareConfig> configs = new ArrayList<ConfigOptionAsHardwareConfig>(osIds.size());
        for (String osId : osIds) {
            HardwareConfiguration config = vmxCapability.getByOsId(osId);
            // Only ConfigOptionAsHardwareConfig instances go to the tester. Any other type is
            // reported here with its own " on <vmx>" suffix and is left out of the check.
            if (config instanceof ConfigOptionAsHardwareConfig) {
                configs.add((ConfigOptionAsHardwareConfig)config);
            } else {
                String info = new StringBuilder().append("Unexpected config implementation ").append(config.getClass())
                                                 .append(" for ").append(osId).append(suffix).toString();
                result.add(info);
            }
        }
        Collection<String> issues = HardwareConfigSanityTester.check(configs);

        if (issues.size() > 0) {
            // Only the tester's issues get the VMX suffix here. The other lines already name the
            // version themselves.
            Collection<String> suffixed = suffix(issues, suffix);
            result.addAll(suffixed);
        }

        logger.debug("Tested {0}", vmxVersion);

        return result;
    }

    private Collection<String> determineIssuesInESXBuild(ESXCapability esxCapability) {
        Collection<String> issues = new ArrayList<String>();

        String build = esxCapability.getBuild();
        logger.debug("Testing build {0}...", build);

        // Collect all VMX versions in alphabetical order
        List<String> vmxVersions = new ArrayList<String>(esxCapability.getVmxVersions());
        // Sorting the versions gives a fixed issue order across versions.
        Collections.sort(vmxVersions);

        for (String vmxVersion : vmxVersions) {
            VMXCapability vmxCapability = esxCapability.getForVmxVersion(vmxVersion);
            Collection<String> forVmx = determineIssuesInVMXCapability(vmxCapability);
            if (forVmx.size() > 0) {
                issues.addAll(forVmx);
            }
        }

        logger.debug("Tested build {0}", build);

        // Every line of this build gets the build suffix last. For example, tester issue "X" for
        // vmx-10 on build 123 ends up as "X on vmx-10 on 123".
        return suffix(issues, new StringBuilder().append(" on ").append(build).toString());
    }


    @Override
    public void run(Map<String, String> optArgs) throws Exception {
        // The prefetch must finish first, or the cache may lack hosts of this data center.
        prefetchConfigs(DiagnosticsHandlerUtil.getDataCenterId(optArgs));

        Collection<String> issues = new ArrayList<String>();
        // Builds are checked in the order the cache returns them; unlike VMX versions and OS ids,
        // they are not sorted here.
        Collection<String> builds = this.configCache.getBuilds();
        for (String build : builds) {
            ESXCapability esxCapability = this.configCache.getForESXBuild(build);
            Collection<String> forBuild = determineIssuesInESXBuild(esxCapability);
            if (forBuild.size() > 0) {
                issues.addAll(forBuild);
            }
        }

        // All issues go into one message, one per line. The same text is logged and thrown.
        if (issues.size() > 0) {
            String msg = new StringBuilder().append("Sanity test failed: ")
                                            .append(StringUtils.join(issues, System.lineSeparator()))
                                            .toString();
            logger.error(msg);
            throw new RuntimeException(msg);
        }
    }

}
