/*
 * Serves a request for a virtual machine's details without blocking the calling thread. It wraps
 * the given id in a GetVirtualMachineSpecActivity, submits it to the injected activity executor,
 * and completes the caller's AsyncContext when that work finishes.
 */
package com.vmware.vdcs.internal.impl;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.vdcs.VirtualMachineProvider;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.VdcsFutureCallback;
import com.vmware.vdcs.vm.activities.GetVirtualMachineSpecActivity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("virtualMachineService")
public class VirtualMachineImpl implements VirtualMachineProvider {

   @Autowired
   protected SimpleActivityExecutor executor;

   /**
    * Workflow for get virtual machine information
    *
    * @param vm id string of virtual machine
    */
   @Override
   public void get(String vm, AsyncContext<Structure> asyncContext) {
      GetVirtualMachineSpecActivity activity = new GetVirtualMachineSpecActivity(vm);
      // The executor runs the activity and returns a future for its Structure result, so get
      // returns before the lookup completes.
      ListenableFuture<Structure> future = executor.submit(activity);
      // The callback receives the asyncContext, so the result or failure reaches the client only
      // through this callback.
      Futures.addCallback(future,
         new VdcsFutureCallback<Structure>(asyncContext));
   }
}
