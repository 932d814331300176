/*
 * Finds the id of the outermost vApp enclosing a given resource pool by walking up the vSphere
 * inventory one parent at a time. Each step issues an asynchronous parent lookup, registers its
 * future under one shared key, and returns the next phase, which reads that future and either
 * stops or repeats. The walk stops when the parent is null or a compute resource; the result is
 * the last vApp's id, or null if the last object was a plain resource pool.
 */
package com.vmware.vdcs.vapp.activities;

import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vdcs.vapp.MessageKeys;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to query and return the top level vApp id
 *
 */
@TransientActivity
public class GetTopLevelVAppActivity extends SimpleActivity<String> {

   private static final String VAPP_TYPE_NAME =
      VdcsUtil.getWsdlName (VirtualApp.class);

   private static final String GET_PARENT_FUTURE = "getParent";

   /**
    * Phase transitions are made by calling phase methods on this object rather than on the
    * instance itself.
    */
   private static final GetTopLevelVAppActivity PHASES =
      Phases.of (GetTopLevelVAppActivity.class);

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;


   public GetTopLevelVAppActivity () {
   }


   public GetTopLevelVAppActivity (String resPoolId) {
      super (ActivityUtils.newHandle (), resPoolId);
   }


   @Override
   public Phase phaseBegin () {
      String resPoolId = getEntityId ();

      ManagedObjectReference current =
         IdUtils.getValidatedMoRef (resPoolId, ResourcePool.class);
      // A null moRef means the id did not validate as a resource pool reference, so the activity
      // ends with NotFound before any inventory call.
      if (current == null) {
         NotFound error = VapiErrorBuilder.build (NotFound.class,
            MessageKeys.resource_pool_not_found, new Object[] { resPoolId });
         return finish (error);
      }
      // The future must be registered before phaseFindVApp runs, since that phase reads it by
      // GET_PARENT_FUTURE.
      createGetParentFuture (current);
      return PHASES.phaseFindVApp (current);
   }


   /**
    * Example: for pool P inside vApp A under a cluster, the first call gets A as P's parent and
    * recurses; the next gets null as A's parent vApp, so it finishes with A's id.
    */
   Phase phaseFindVApp (ManagedObjectReference prev) {
      String vapiId = IdUtils.toVapiId (prev);
      ManagedObjectReference parent;
      try {
         parent = getFutureResult (GET_PARENT_FUTURE);
      } catch (ExecutionException e) {
         Throwable ex = e.getCause ();
         // Other failure causes are passed to finish unchanged; only a missing object is mapped to
         // a NotFound naming prev's id.
         if (ex instanceof ManagedObjectNotFound) {
            if (isVApp (prev)) {
               ex = ExceptionUtils.createVAppNotFoundException (vapiId);
            } else {
               MessageKeys k = MessageKeys.resource_pool_not_found;
               ex = VapiErrorBuilder.build (NotFound.class, k,
                  new Object[] { vapiId });
            }
         }
         return finish (ex);
      }

      if (isTop (parent)) {
         if (isVApp (prev)) {
            return finish (vapiId);
         } else {
            // The cast selects which finish overload receives the null result.
            return finish ((Object)null);
         }
      }
      createGetParentFuture (parent);
      return PHASES.phaseFindVApp (parent);
   }


   private boolean isTop (ManagedObjectReference parent) {
      if (parent == null) {
         return true;
      }
      // Any type assignable to ComputeResource, including its subclasses, counts as top.
      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap ();
      VmodlType vmodlType = typeMap.getVmodlType (parent.getType ());
      Class<?> typeClass = vmodlType.getTypeClass ();
      return ComputeResource.class.isAssignableFrom (typeClass);
   }


   private boolean isVApp (ManagedObjectReference moRef) {
      return moRef.getType ().equals (VAPP_TYPE_NAME);
   }


   private void createGetParentFuture (ManagedObjectReference moRef) {
      // The handle is borrowed only to issue the call and is closed once the future is registered.
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow ()) {
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<> ();
         // A vApp is walked through its parent vApp, any other object through its resource-pool
         // parent.
         if (isVApp (moRef)) {
            VirtualApp vApp = vcHandle.getInventory ().getVirtualApp (moRef);
            vApp.getParentVApp (future);
         } else {
            ResourcePool resPool =
               vcHandle.getInventory ().getResourcePool (moRef);
            resPool.getParent (future);
         }
         registerFuture (GET_PARENT_FUTURE, future);
      }
   }

}
