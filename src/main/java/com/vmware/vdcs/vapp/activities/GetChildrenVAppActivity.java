/*
 * Reads a vApp's configuration from vCenter and splits the entities listed in it into child vApp
 * ids and VM ids, returned together as a VAppChildren. phaseBegin issues an asynchronous config
 * request and registers its future under a fixed key. phaseProcess, which runs next, reads that
 * future by the same key and classifies each entity by its managed object type. A vApp that no
 * longer exists yields empty lists instead of an error.
 */
package com.vmware.vdcs.vapp.activities;

import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vdcs.vapp.impl.VAppChildren;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vApp.EntityConfigInfo;
import com.vmware.vim.binding.vim.vApp.VAppConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to query the children of a vapp
 *
 */
@TransientActivity
public class GetChildrenVAppActivity extends SimpleActivity<VAppChildren> {

   private static final Logger logger = LoggerHelper
      .getLogger (GetChildrenVAppActivity.class);

   /**
    * WSDL type names compared with each entity's managed object reference type to decide whether
    * it is a vApp or a VM.
    */
   private static final String VAPP_MOREF_TYPE =
      VdcsUtil.getWsdlName (VirtualApp.class);
   private static final String VM_MOREF_TYPE =
      VdcsUtil.getWsdlName (VirtualMachine.class);

   /**
    * Key linking the future registered in phaseBegin to the lookup in phaseProcess; both must use
    * the same string.
    */
   private static final String GET_CONFIG_FUTURE = "getConfig";

   private static final GetChildrenVAppActivity PHASES =
      Phases.of (GetChildrenVAppActivity.class);

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   private String vAppId;


   public GetChildrenVAppActivity () {
   }


   public GetChildrenVAppActivity (String vAppId) {
      super (ActivityUtils.newHandle (), vAppId);
      this.vAppId = vAppId;
   }


   @Override
   public Phase phaseBegin () {
      ManagedObjectReference moRef = IdUtils.getMoRef (vAppId);

      // The handle is borrowed only to issue the request and is closed when the block exits; the
      // result arrives later through the registered future.
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow ()) {
         Future<VAppConfigInfo> future = new BlockingFuture<> ();
         VirtualApp vApp = vcHandle.getInventory ().getVirtualApp (moRef);
         vApp.getVAppConfig (future);
         registerFuture (GET_CONFIG_FUTURE,
            (java.util.concurrent.Future<VAppConfigInfo>) future);
      }

      return PHASES.phaseProcess ();
   }


   Phase phaseProcess () {

      VAppConfigInfo configInfo;
      try {
         configInfo = getFutureResult (GET_CONFIG_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause ();
         // A missing vApp is treated as having no children; any other failure ends the activity
         // with the underlying cause.
         if (cause instanceof ManagedObjectNotFound) {
            logger
               .debug ("Attempted to get children of non-existing vApp ({0}), "
                  + "returning no children", vAppId);
            List<String> empty = Collections.emptyList ();
            return finish (new VAppChildren (empty, empty));
         } else {
            logger.warn (cause, "Exception getting children of vApp");
            return finish (cause);
         }
      }

      List<String> vAppIds = new ArrayList<> ();
      List<String> vmIds = new ArrayList<> ();

      // A null config or a null entity list leaves both lists empty, and the activity still
      // finishes successfully.
      if (configInfo != null && configInfo.getEntityConfig () != null) {
         for (EntityConfigInfo entityConfig : configInfo.getEntityConfig ()) {
            ManagedObjectReference moRef = entityConfig.getKey ();
            String type = moRef.getType ();
            // For example, an entity whose type equals the VirtualMachine WSDL name goes to vmIds,
            // while a type matching neither name is dropped.
            String id = IdUtils.toVapiId (moRef);
            if (type.equals (VAPP_MOREF_TYPE)) {
               vAppIds.add (id);
            } else if (type.equals (VM_MOREF_TYPE)) {
               vmIds.add (id);
            } // other entity types are ignored
         }
      } // else no children

      return finish (new VAppChildren (vAppIds, vmIds));
   }

}
