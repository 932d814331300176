/*
 * Finds the resource pool that holds a vApp's top-level vApp and returns it as a Location.
 * phaseBegin asks VAppInternalService for the top-level vApp of the given id. phaseTwo requests
 * that vApp's parent through a stub from VimActivityAdapter, and phaseFinish reads the parent from
 * the result stub under the same future name.
 */
package com.vmware.vdcs.vapp.activities;

import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.vapp.VAppInternalService;
import com.vmware.vdcs.vapp.impl.Location;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.NamedFuture;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimActivityAdapter;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.persistence.Transient;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to query the vApp's parent resource pool
 *
 */
@TransientActivity
public class GetVAppLocationActivity extends SimpleActivity<Location> {

   private static final String VAPP_PARENT_RES_POOL_FUTURE =
      "vAppParentResPool";
   private static final String TOP_LEVEL_VAPP_FUTURE = "topLevel";

   private static final GetVAppLocationActivity PHASES =
      Phases.of (GetVAppLocationActivity.class);

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private VAppInternalService vAppInternalService;

   /**
    * Marked as not persisted; it links the stub call made in phaseTwo to the result read in
    * phaseFinish, so both phases must use this same adapter.
    */
   @Transient
   private VimActivityAdapter vaa = new VimActivityAdapter (this);


   public GetVAppLocationActivity () {
   }

   public GetVAppLocationActivity (String vAppId) {
      super (ActivityUtils.newHandle (), vAppId);
   }
   
   // XXX merge this into one phase
   @Override
   public Phase phaseBegin () {
      Future<String> topLevelVApp =
         vAppInternalService.getTopLevelVApp (getEntityId ());
      registerFuture (TOP_LEVEL_VAPP_FUTURE, topLevelVApp);
      return PHASES.phaseTwo ();
   }


   Phase phaseTwo () {
      String topLevelVAppId;
      try {
         topLevelVAppId = getFutureResult (TOP_LEVEL_VAPP_FUTURE);
      } catch (ExecutionException e) {
         // A failure from the top-level lookup ends the activity with the underlying cause.
         return finish (e.getCause ());
      }

      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow ()) {
         // The getParent call carries a NamedFuture keyed by VAPP_PARENT_RES_POOL_FUTURE, which
         // phaseFinish uses to fetch the result stub. The handle is closed when the block exits.
         VirtualApp topLevelVApp = vaa.createStub (VirtualApp.class,
            IdUtils.getMoRef (topLevelVAppId), vcHandle);
         topLevelVApp.getParent (new NamedFuture<> (VAPP_PARENT_RES_POOL_FUTURE));
         return PHASES.phaseFinish ();
      }
   }


   Phase phaseFinish () {
      //XXX handle VAppNotFound
      VirtualApp vApp = vaa.getResultStub (VirtualApp.class,
         VAPP_PARENT_RES_POOL_FUTURE);
      // The parent of the top-level vApp is converted to a vAPI id and wrapped as a resource pool
      // Location.
      ManagedObjectReference vAppResPool = vApp.getParent ();

      Location location =
         Location.resourcePool (IdUtils.toVapiId (vAppResPool));
      return finish (location);
   }

}
