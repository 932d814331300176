/*
 * Builds a vAPI ConfigSpec from vSphere vApp config info. phaseBegin requests a VAppModel through
 * VAppInternalService, which is itself an activity that looks up the vApp location.
 * phaseCreateVAppConfigSpec then pairs that model with customization settings derived from the
 * same config. If the model future fails, the error is logged and the activity finishes with the
 * cause.
 */
package com.vmware.vdcs.vapp.activities;

import com.vmware.vcenter.vdcs.VAppCustomizationModel;
import com.vmware.vcenter.vdcs.VAppModel;
import com.vmware.vcenter.vdcs.VAppTypes;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.util.CustomizationUtils;
import com.vmware.vdcs.vapp.VAppInternalService;
import com.vmware.vim.binding.vim.vApp.VAppConfigInfo;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ConstructVAppSpecActivity extends SimpleActivity<VAppTypes.ConfigSpec> {
    private static final Logger logger = LoggerHelper.getLogger(ConstructVAppSpecActivity.class);

    private static final String VAPP_FUTURE = "vapp";
    private static final ConstructVAppSpecActivity PHASES = Phases.of(ConstructVAppSpecActivity.class);

    private String vAppId;
    private String name;
    private VAppConfigInfo config;

    @Autowired
    private VAppInternalService vAppInternalService;

    public ConstructVAppSpecActivity() {
    }

    public ConstructVAppSpecActivity(final String vAppId,
                                     final String name,
                                     final VAppConfigInfo config) {
        super(ActivityUtils.newHandle(), vAppId);
        this.vAppId = vAppId;
        this.name = name;
        this.config = config;
    }

    @Override
    public Phase phaseBegin() {
        // Id, name and config are forwarded unchanged, so the model and the customization below
        // describe the same vApp.
        Future<VAppModel> future = vAppInternalService.constructVAppModel(vAppId, name, config);
        registerFuture(VAPP_FUTURE, future);
        return PHASES.phaseCreateVAppConfigSpec();
    }

    public Phase phaseCreateVAppConfigSpec() {
        VAppTypes.ConfigSpec spec = new VAppTypes.ConfigSpec();
        // Customization is derived from config alone, so it is computed before, and independent
        // of, the model future.
        VAppCustomizationModel customizationSettings = CustomizationUtils.createVAppCustomizationModel(config);
        VAppModel vAppModel;
        try {
            vAppModel = getFutureResult(VAPP_FUTURE);
        } catch (ExecutionException e) {
            logger.error(e, "Failed to create VApp model");
            // The ExecutionException wrapper is logged in full, but the activity finishes with
            // only its cause.
            return finish(e.getCause());
        }
        spec.setVApp(vAppModel);
        spec.setCustomization(customizationSettings);
        return finish(spec);
    }
}
