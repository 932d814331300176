/*
 * Serves reads and updates of vApp startup settings, addressed either by a vApp id or by a VM id.
 * Each method first validates the id as a reference of the expected type. When that fails, it sets
 * a not-found error on the async context and returns without submitting work. Otherwise it builds
 * a get or update activity, submits it to the shared executor and attaches a VdcsFutureCallback
 * over the same context to the returned future, so the call returns before the activity finishes.
 */
package com.vmware.vdcs.vapp.impl;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.vdcs.VAppStartupModel;
import com.vmware.vcenter.vdcs.VAppStartupProvider;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.VdcsFutureCallback;
import com.vmware.vdcs.vapp.activities.ExceptionUtils;
import com.vmware.vdcs.vapp.activities.GetVAppStartupActivity;
import com.vmware.vdcs.vapp.activities.UpdateVAppStartupActivity;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class VAppStartupProviderImpl implements VAppStartupProvider {

    /**
     * Injected by Spring; every method that passes validation submits its activity here, so it
     * must be set before such a call.
     */
    @Autowired
    private SimpleActivityExecutor executor;

    @Override
    public void getByVm(String vmId, AsyncContext<VAppStartupModel> asyncContext) {
        ManagedObjectReference moref = IdUtils.getValidatedMoRef(vmId, VirtualMachine.class);
        if (moref == null) {
            asyncContext.setError(ExceptionUtils.createVmNotFoundException(vmId));
            return;
        }

        // The false flag marks the id as a VM id; the vApp-keyed methods pass true to the same
        // activity classes.
        GetVAppStartupActivity actitivy = new GetVAppStartupActivity(vmId, false);
        ListenableFuture<VAppStartupModel> f = executor.submit(actitivy);
        Futures.addCallback(f, new VdcsFutureCallback<VAppStartupModel> (asyncContext));
    }

    @Override
    public void updateByVm(String vmId, VAppStartupModel startupModel, AsyncContext<Void> asyncContext) {
        ManagedObjectReference moref = IdUtils.getValidatedMoRef(vmId, VirtualMachine.class);
        if (moref == null) {
            asyncContext.setError(ExceptionUtils.createVmNotFoundException(vmId));
            return;
        }

        UpdateVAppStartupActivity actitivy = new UpdateVAppStartupActivity(vmId, false, startupModel);
        ListenableFuture<Void> f = executor.submit(actitivy);
        Futures.addCallback(f, new VdcsFutureCallback<Void> (asyncContext));
    }

    @Override
    public void get(String vAppId, AsyncContext<VAppStartupModel> asyncContext) {
        // Validates against VirtualApp, so a VM id fails here and yields the vApp-not-found error
        // rather than the VM one.
        ManagedObjectReference moref = IdUtils.getValidatedMoRef(vAppId, VirtualApp.class);
        if (moref == null) {
            asyncContext.setError(ExceptionUtils.createVAppNotFoundException(vAppId));
            return;
        }

        GetVAppStartupActivity actitivy = new GetVAppStartupActivity(vAppId, true);
        ListenableFuture<VAppStartupModel> f = executor.submit(actitivy);
        Futures.addCallback(f, new VdcsFutureCallback<VAppStartupModel> (asyncContext));
    }

    @Override
    public void update(String vAppId, VAppStartupModel startupModel, AsyncContext<Void> asyncContext) {
        ManagedObjectReference moref = IdUtils.getValidatedMoRef(vAppId, VirtualApp.class);
        if (moref == null) {
            asyncContext.setError(ExceptionUtils.createVAppNotFoundException(vAppId));
            return;
        }

        // The model is handed over unchanged; this provider does no checks on it.
        UpdateVAppStartupActivity actitivy = new UpdateVAppStartupActivity(vAppId, true, startupModel);
        ListenableFuture<Void> f = executor.submit(actitivy);
        Futures.addCallback(f, new VdcsFutureCallback<Void> (asyncContext));
    }

}
