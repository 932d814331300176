/*
 * Base for two-phase activities that act on the vApp containing a given entity. The first phase
 * asks vCenter for the parent vApp of either a vApp or a VM, chosen by the isVApp flag. The second
 * phase resolves that result, maps failures to vAPI errors and passes the parent VirtualApp to the
 * subclass's execute. It also converts between vSphere action strings and the model's StartAction
 * and StopAction enums in both directions.
 */
package com.vmware.vdcs.vapp.activities;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vdcs.VAppStartupModel.StartAction;
import com.vmware.vcenter.vdcs.VAppStartupModel.StopAction;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.vapp.MessageKeys;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;

import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseVAppStartupActivity<T> extends SimpleActivity<T> {
    /**
     * Both phases must use this same key: phaseBegin registers the parent future under it and
     * phaseGetConfig reads it back.
     */
    private static final String GET_PARENT_FUTURE = "getVApp";
    /**
     * A bidirectional map so one table serves both directions, e.g. "powerOn" maps to POWER_ON and
     * back. Values must stay one-to-one or ImmutableBiMap fails when the class initializes.
     */
    private static final BiMap<String, StartAction> startActionVimMap = ImmutableBiMap.of(
            "none", StartAction.NONE, "powerOn", StartAction.POWER_ON);
    private static final BiMap<String, StopAction> stopActionVimMap = ImmutableBiMap.of(
            "none", StopAction.NONE, "powerOff", StopAction.POWER_OFF, "guestShutdown", StopAction.GUEST_SHUTDOWN,
            "suspend", StopAction.SUSPEND);

    private static final BaseVAppStartupActivity<?> PHASES = Phases.of(BaseVAppStartupActivity.class);

    @Autowired
    private VcVimHandleFactory handleFactory;

    private boolean isVApp;

    public BaseVAppStartupActivity() {
    }

    public BaseVAppStartupActivity(String id, boolean isVApp) {
        super(ActivityUtils.newHandle(), id);
        this.isVApp = isVApp;
    }

    public boolean isVApp() {
        return this.isVApp;
    }

    @Override
    public Phase phaseBegin() {
        VcVimHandle handle = handleFactory.borrow();
        VcInventory inventory = handle.getInventory();
        BlockingFuture<ManagedObjectReference> f = new BlockingFuture<ManagedObjectReference>();

        // The entity id is parsed as a managed object reference string; which inventory type it is
        // read as depends on isVApp.
        ManagedObjectReference moRef = IdUtils.getMoRef(getEntityId());
        if (isVApp) {
            VirtualApp vApp = inventory.getVirtualApp(moRef);
            vApp.getParentVApp(f);
        } else {
            VirtualMachine vm = inventory.getVm(moRef);
            vm.getParentVApp(f);
        }
        registerFuture(GET_PARENT_FUTURE, f);
        return PHASES.phaseGetConfig();
    }

    Phase phaseGetConfig() {
        ManagedObjectReference vAppMoref;
        try {
            vAppMoref = (ManagedObjectReference) getFutureResult(GET_PARENT_FUTURE);
        } catch (ExecutionException e) {
            Throwable exception = e.getCause();
            // ManagedObjectNotFound means the entity itself no longer exists, so it is reported as
            // a vApp or VM not found according to the flag. Any other cause is converted to a vAPI
            // exception.
            if (exception instanceof ManagedObjectNotFound) {
                if (isVApp) {
                    exception = ExceptionUtils.createVAppNotFoundException(getEntityId());
                } else {
                    exception = ExceptionUtils.createVmNotFoundException(getEntityId());
                }
            } else {
                exception = ExceptionUtils.toVapiException(exception);
            }
            return finish(exception);
        }

        // A null parent ends the activity with NotAllowedInCurrentState. The message key is chosen
        // by entity type and filled with the entity id.
        if (vAppMoref == null) {
            MessageKeys key = isVApp() ? MessageKeys.operation_only_allowed_for_top_level_vapp
                    : MessageKeys.operation_only_allowed_for_vm_that_is_part_of_vapp;
            com.vmware.vapi.std.errors.Error e = VapiErrorBuilder.build(NotAllowedInCurrentState.class, key, getEntityId());
            return finish(e);
        }

        // A handle is borrowed again here rather than kept from phaseBegin.
        VcInventory inventory = handleFactory.borrow().getInventory();
        VirtualApp virtualApp = inventory.getVirtualApp(vAppMoref);
        return execute(virtualApp);
    }

    protected abstract Phase execute(VirtualApp vApp);

    /**
     * Any string outside the map's keys, including null, raises an AssertionError instead of
     * returning null.
     */
    protected StartAction toStartAction(String vimValue) {
        StartAction result = startActionVimMap.get(vimValue);
        if (result == null) {
            throw new AssertionError("Unexpected value for startAction: " + vimValue);
        }
        return result;
    }

    protected StopAction toStopAction(String vimValue) {
        StopAction result = stopActionVimMap.get(vimValue);
        if (result == null) {
            throw new AssertionError("Unexpected value for stopAction: " + vimValue);
        }
        return result;
    }

    /**
     * Inverse lookup; this yields null for an action that has no vSphere string in the map.
     */
    protected String toVimString(StartAction action) {
        return startActionVimMap.inverse().get(action);
    }

    protected String toVimString(StopAction action) {
        return stopActionVimMap.inverse().get(action);
    }
}
