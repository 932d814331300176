/*
 * Writes a vApp or VM's startup settings into the config of its parent vApp. execute converts the
 * model into a single EntityConfigInfo keyed by the entity's MoRef, wraps it in a VAppConfigSpec
 * and starts an asynchronous updateVAppConfig on the parent. phaseFinish waits for that future
 * under the same name and finishes. A failure becomes a vAPI exception.
 */
package com.vmware.vdcs.vapp.activities;

import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcenter.vdcs.VAppStartupModel;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vdcs.util.LongUtils;
import com.vmware.vim.binding.impl.vim.vApp.EntityConfigInfoImpl;
import com.vmware.vim.binding.impl.vim.vApp.VAppConfigSpecImpl;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.vApp.EntityConfigInfo;
import com.vmware.vim.binding.vim.vApp.VAppConfigSpec;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.concurrent.ExecutionException;

/**
 * Activity that sets the vApp entity config info.
 *
 * @see com.vmware.vcloud.activity.Activity
 */
@TransientActivity
public class UpdateVAppStartupActivity extends BaseVAppStartupActivity<Void> {

   private static final String UDPATE_CONFIG_FUTURE = "updateConfig";

   private static final UpdateVAppStartupActivity PHASES = Phases.of(UpdateVAppStartupActivity.class);

   private VAppStartupModel model;

   public UpdateVAppStartupActivity() {
   }

   /**
    * Constructor.
    *
    * @param vmId
    *    vApp/VM vAPI identifier.
    * @param isVApp
    *    Is the entity a vApp.
    * @param model
    *    VAppStartup model.
    */
   public UpdateVAppStartupActivity(String vmId, boolean isVApp, VAppStartupModel model) {
      super(vmId, isVApp);
      this.model = model;
   }

   /*
    * @see com.vmware.vdcs.vapp.activities.BaseVAppStartupActivity#execute
    */
   @Override
   protected Phase execute(VirtualApp virtualApp) {
      VAppConfigSpec spec = new VAppConfigSpecImpl();
      EntityConfigInfo config;
      try {
         config = createEntityConfigInfo(model);
      } catch (InvalidArgument e) {
         // If a model value is rejected while the config is built, the activity ends with that
         // InvalidArgument before any update call is made.
         return finish(e);
      }

      config.setKey(IdUtils.getMoRef(getEntityId()));
      // The spec carries only this one entity entry. The parent's other entries are not part of
      // it.
      spec.setEntityConfig(new EntityConfigInfo[] { config });
      BlockingFuture<Void> future = new BlockingFuture<>();
      virtualApp.updateVAppConfig(spec, future);
      registerFuture(UDPATE_CONFIG_FUTURE, future);
      // phaseFinish reads the result under UDPATE_CONFIG_FUTURE, so the name must match the one
      // used to register here.
      return PHASES.phaseFinish();
   }

   Phase phaseFinish() {
      try {
         getFutureResult(UDPATE_CONFIG_FUTURE);
      } catch (ExecutionException e) {
         return finish(ExceptionUtils.toVapiException(e));
      }
      return finish();
   }

   private EntityConfigInfo createEntityConfigInfo(VAppStartupModel model) {
      EntityConfigInfoImpl config = new EntityConfigInfoImpl();
      // Each Long model field passes through LongUtils.expectUnsignedInt together with its model
      // field name before it is stored in the config's integer fields.
      config.setStartOrder(LongUtils.expectUnsignedInt(model.getStartOrder(), "startOrder"));
      config.setStartAction(toVimString(model.getStartAction()));
      config.setStopAction(toVimString(model.getStopAction()));
      // For a vApp, the delays and waitingForGuest are set to null whatever the model holds, so
      // those model values are ignored. Only the start order and the actions are sent.
      if (isVApp()) {
         config.setStartDelay(null);
         config.setStopDelay(null);
         config.setWaitingForGuest(null);
      } else {
         config.setStartDelay(LongUtils.expectUnsignedInt(model.getStartDelaySeconds(), "startDelaySeconds"));
         config.setStopDelay(LongUtils.expectUnsignedInt(model.getStopDelaySeconds(), "stopDelaySeconds"));
         config.setWaitingForGuest(model.getWaitingForGuest());
      }
      return config;
   }
}
