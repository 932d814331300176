/*
 * Builds a vim VAppConfigSpec for a vApp in two activity phases. phaseBegin validates the id and,
 * for an existing vApp, starts an asynchronous fetch of its current config and registers it under
 * a key. phaseCreateVimVAppConfigSpec reads that result and maps a missing managed object to a
 * vApp-not-found error and any other failure to a vAPI exception. It then merges the customization
 * model with the fetched config and copies the model's description into the annotation. With a
 * null vApp id no fetch happens, and the spec is built from the customization alone.
 */
package com.vmware.vdcs.vapp.activities;

import com.vmware.vcenter.vdcs.VAppCustomizationModel;
import com.vmware.vcenter.vdcs.VAppModel;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.util.CustomizationUtils;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.vApp.VAppConfigInfo;
import com.vmware.vim.binding.vim.vApp.VAppConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ConstructVimVAppConfigSpecActivity extends SimpleActivity<VAppConfigSpec> {
    private static final Logger logger = LoggerHelper.getLogger(ConstructVimVAppConfigSpecActivity.class);

    /**
     * Key shared by registerFuture in phaseBegin and getFutureResult in the next phase; both must
     * use the same value.
     */
    private static final String INFO_FUTURE = "info";
    /**
     * Calling a phase method on this instance, as phaseBegin does at its end, yields the Phase
     * that runs that method next.
     */
    private static final ConstructVimVAppConfigSpecActivity PHASES = Phases.of(ConstructVimVAppConfigSpecActivity.class);

    @Autowired
    private VcVimHandleFactory handleFactory;

    private String vAppId;
    private VAppModel vAppModel;
    private VAppCustomizationModel customizationModel;

    /**
     * Leaves all fields null.
     */
    public ConstructVimVAppConfigSpecActivity() {
    }

    public ConstructVimVAppConfigSpecActivity(final String vAppId,
                                              final VAppModel vAppModel,
                                              final VAppCustomizationModel customizationModel) {
        // A null vAppId (no existing vApp) gets a fresh entity id so the activity still has an
        // identity, while the field stays null to mark that no config is fetched.
        super(ActivityUtils.newHandle(), vAppId == null ? ActivityUtils.newEntityId().toString() : vAppId);
        this.vAppId = vAppId;
        this.vAppModel = vAppModel;

        this.customizationModel = customizationModel;
    }

    @Override
    public Phase phaseBegin() {
        if (vAppId != null) {
            // Null means the id is not a valid VirtualApp moref, which ends the activity with a
            // not-found error before any vCenter call.
            ManagedObjectReference vAppMoRef = IdUtils.getValidatedMoRef(vAppId, VirtualApp.class);
            if (vAppMoRef == null) {
                return finish(ExceptionUtils.createVAppNotFoundException(vAppId));
            }

            logger.trace("Requesting config for {0}...", vAppMoRef);
            BlockingFuture<VAppConfigInfo> configInfoFuture = new BlockingFuture<VAppConfigInfo>();
            // The handle is closed once the request is issued; the config arrives later through
            // the registered future.
            try (VcVimHandle handle = handleFactory.borrow()) {
                VirtualApp virtualApp = handle.getInventory().getVirtualApp(vAppMoRef);
                virtualApp.getVAppConfig(configInfoFuture);
                registerFuture(INFO_FUTURE, configInfoFuture);
            }
            logger.trace("Requested config for {0}", vAppMoRef);
        } else {
            logger.trace("No vApp, so no config");
        }

        // Passes whether a fetch was registered, true for any non-null vAppId, so the next phase
        // never reads an unregistered key.
        return PHASES.phaseCreateVimVAppConfigSpec(vAppId != null);
    }

    public Phase phaseCreateVimVAppConfigSpec(boolean hasConfigInfo) {
        VAppConfigInfo configInfo = null;

        // Check if we have the vApp ...
        if (hasConfigInfo) {
            logger.trace("Getting config info...");
            try {
                // A failed fetch surfaces as an ExecutionException, and its cause decides which
                // error the activity finishes with.
                configInfo = getFutureResult(INFO_FUTURE);
            } catch (ExecutionException e) {
                Throwable error = e.getCause();
                if (error instanceof ManagedObjectNotFound) {
                    return finish(ExceptionUtils.createVAppNotFoundException(vAppId));
                } else {
                    return finish(ExceptionUtils.toVapiException(error));
                }
            }
            logger.trace("Got config info {0}", configInfo);
        }

        logger.trace("Creating config spec...");
        // configInfo is still null here when no vApp id was given.
        VAppConfigSpec vimConfigSpec = CustomizationUtils.createVAppConfigSpec(customizationModel, configInfo);
        logger.trace("Created config spec {0}", vimConfigSpec);

        // With a null model the annotation keeps whatever createVAppConfigSpec set.
        if (vAppModel != null) {
            vimConfigSpec.setAnnotation(vAppModel.getDescription());
        }

        return finish(vimConfigSpec);
    }

}
