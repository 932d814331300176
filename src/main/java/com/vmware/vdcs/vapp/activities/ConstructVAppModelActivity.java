/*
 * Builds a VAppModel for an existing vApp in two phases. First it requests the vApp's location
 * through VAppInternalService. Then it combines that location's resource pool id with the given
 * id, name and the config's annotation.
 */
package com.vmware.vdcs.vapp.activities;

import com.vmware.vcenter.vdcs.VAppModel;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.vapp.VAppInternalService;
import com.vmware.vdcs.vapp.impl.Location;
import com.vmware.vim.binding.vim.vApp.VAppConfigInfo;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ConstructVAppModelActivity extends SimpleActivity<VAppModel> {
    private static final ConstructVAppModelActivity PHASES = Phases.of(ConstructVAppModelActivity.class);
    /**
     * The key links the future registered in phaseBegin to the read in phaseCreateVAppModel.
     */
    private static final String GET_VDC_FUTURE = "getVdcFuture";

    private String vAppId;
    private String name;
    private VAppConfigInfo config;

    @Autowired private VAppInternalService vAppInternalService;

    public ConstructVAppModelActivity() {
    }

    public ConstructVAppModelActivity(final String vAppId,
                                      final String name,
                                      final VAppConfigInfo config) {
        super(ActivityUtils.newHandle(), vAppId);
        this.vAppId = vAppId;
        this.name = name;
        this.config = config;
    }

    @Override
    public Phase phaseBegin() {
        // Fetch the vApp location.
        Future<Location> future = vAppInternalService.getVAppLocation(vAppId);
        registerFuture(GET_VDC_FUTURE, future);
        return PHASES.phaseCreateVAppModel();
    }

    public Phase phaseCreateVAppModel() {
        Location location;
        try {
            location = getFutureResult(GET_VDC_FUTURE);
        } catch (ExecutionException e) {
            // A failed location lookup finishes the activity with the unwrapped cause instead of
            // building a partial model.
            return finish(e.getCause());
        }

        VAppModel vApp = new VAppModel();
        vApp.setId(vAppId);
        vApp.setName(name);
        // The vSphere annotation becomes the model's description;
        // ConstructVimVAppConfigSpecActivity copies it back the other way.
        vApp.setDescription(config.getAnnotation());
        vApp.setResourcePoolId(location.getResourcePoolId());
        return finish(vApp);
    }
}
