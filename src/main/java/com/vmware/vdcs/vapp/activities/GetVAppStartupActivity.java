/*
 * Reads the startup settings of a vApp or VM from the config of its parent vApp and returns them
 * as a VAppStartupModel. execute starts an asynchronous getVAppConfig on the parent and registers
 * the future under a fixed name. phaseFindConfig reads that future, finds the entity entry whose
 * key equals the entity's MoRef, and finishes with a model built from it. On a miss it counts down
 * retryCount and re-enters phaseBegin, and it throws once the count runs out.
 */
package com.vmware.vdcs.vapp.activities;

import com.vmware.vcenter.vdcs.VAppStartupModel;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.vApp.EntityConfigInfo;
import com.vmware.vim.binding.vim.vApp.VAppConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.concurrent.ExecutionException;

/**
 * Activity to get the vApp/vm startup details.
 *
 * @see com.vmware.vcloud.activity.Activity
 */
@TransientActivity
public class GetVAppStartupActivity extends BaseVAppStartupActivity<VAppStartupModel> {

   private static final String GET_VAPP_CONFIG_FUTURE = "getVAppConfig";

   private static final GetVAppStartupActivity PHASES = Phases.of(GetVAppStartupActivity.class);

   /**
    * Kept on the instance, so the count carries over between phases of one activity run.
    * Pre-decrement means the tenth miss brings it from 1 to 0 and throws, which allows ten lookups
    * in all.
    */
   private int retryCount = 10;

   public GetVAppStartupActivity() {
   }

   /**
    * Constructor.
    *
    * @param entityId
    *    vApp/VM vAPI identifier.
    * @param isVApp
    *    Is the entity a vApp.
    */
   public GetVAppStartupActivity(String entityId, boolean isVApp) {
      super(entityId, isVApp);
   }

   /*
    * @see com.vmware.vdcs.vapp.activities.BaseVAppStartupActivity#execute
    */
   @Override
   protected Phase execute(VirtualApp virtualApp) {
      BlockingFuture<VAppConfigInfo> future = new BlockingFuture<>();
      virtualApp.getVAppConfig(future);
      // phaseFindConfig reads the result under this same name, so both sides must use
      // GET_VAPP_CONFIG_FUTURE.
      registerFuture(GET_VAPP_CONFIG_FUTURE, future);
      return PHASES.phaseFindConfig(virtualApp._getRef());
   }

   /**
    * Get the vApp startup information from vApp config backend.
    *
    * @param parentVAppMoRef
    *    MoRef of the parent vApp.
    *
    * @return
    *    Phase to transit.
    */
   Phase phaseFindConfig(ManagedObjectReference parentVAppMoRef) {
      VAppConfigInfo vAppConfig;
      try {
         vAppConfig = getFutureResult(GET_VAPP_CONFIG_FUTURE);
      } catch (ExecutionException e) {
         // A failed config fetch does not throw: it ends the activity with the failure converted
         // to a vAPI exception.
         return finish(ExceptionUtils.toVapiException(e));
      }

      EntityConfigInfo[] entityConfigs = vAppConfig.getEntityConfig();
      // The vAPI id is turned into a MoRef so it can be compared with each entry key through
      // equals. The first matching entry is used.
      ManagedObjectReference moRef = IdUtils.getMoRef(getEntityId());
      for (EntityConfigInfo config : entityConfigs) {
         if (config.getKey().equals(moRef)) {
            VAppStartupModel startupModel = createStartupModel(config);
            return finish(startupModel);
         }
      }

      // Example: if the entity is missing from every fetched config, retryCount goes 10, 9, ... 1,
      // and the miss that reaches 0 throws instead of retrying.
      if (--retryCount == 0) {
         // the entity was not found in its parent's config after all retries
         throw new RuntimeException("parent-child relations of " + getEntityId() + " is corrupted");
      }
      return PHASES.phaseBegin();
   }

   private VAppStartupModel createStartupModel(EntityConfigInfo config) {
      VAppStartupModel model = new VAppStartupModel();
      model.setStartAction(toStartAction(config.getStartAction()));
      model.setStopAction(toStopAction(config.getStopAction()));
      model.setStartOrder(toLong(config.getStartOrder()));
      // For a vApp only the actions and start order are filled, so its delays and waitingForGuest
      // stay unset in the model. This matches the update side, which nulls those fields for vApps.
      if (!isVApp()) {
         model.setStartDelaySeconds(toLong(config.getStartDelay()));
         model.setStopDelaySeconds(toLong(config.getStopDelay()));
         model.setWaitingForGuest(config.getWaitingForGuest());
      }
      return model;
   }

   /**
    * Keeps null as null so unset backend fields stay unset in the model; otherwise it widens, for
    * example 120 becomes 120L.
    */
   private static Long toLong(Integer n) {
      if (n == null) {
         return null;
      }
      return n.longValue();
   }

}
