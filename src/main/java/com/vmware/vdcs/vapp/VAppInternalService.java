/*
 * Exposes vApp operations as futures. Most methods wrap their arguments in an activity, submit it
 * to the injected activity executor and return the executor's future unchanged. The resource-pool
 * owner lookup is different: it reads the vCenter inventory through a borrowed handle, and the
 * callback-filled future is adapted with Guava lazy transforms, which rerun the conversion on
 * every get instead of caching it. getComputeResources(Location) builds on the string variant, and
 * the network lookup by resource pool delegates to the location variant, so each pair shares one
 * code path.
 */
package com.vmware.vdcs.vapp;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.vmware.vapi.std.errors.ResourceInUse;
import com.vmware.vcenter.vdcs.VAppModel;
import com.vmware.vcenter.vdcs.VAppTypes;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.vapp.activities.ConstructVAppModelActivity;
import com.vmware.vdcs.vapp.activities.ConstructVAppSpecActivity;
import com.vmware.vdcs.vapp.activities.ConstructVimVAppConfigSpecActivity;
import com.vmware.vdcs.vapp.activities.GetChildrenVAppActivity;
import com.vmware.vdcs.vapp.activities.GetNetworksActivity;
import com.vmware.vdcs.vapp.activities.GetTopLevelVAppActivity;
import com.vmware.vdcs.vapp.activities.GetVAppLocationActivity;
import com.vmware.vdcs.vapp.activities.GetVmsVisitor;
import com.vmware.vdcs.vapp.activities.TraverseVAppTreeNodeActivity;
import com.vmware.vdcs.vapp.activities.VAppTreeNodeType;
import com.vmware.vdcs.vapp.impl.Location;
import com.vmware.vdcs.vapp.impl.VAppChildren;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.vApp.VAppConfigInfo;
import com.vmware.vim.binding.vim.vApp.VAppConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provide common functionalities exposed to the VDC/vApp interfaces.
 */
@Component
public class VAppInternalService {
    private static final Logger logger = LoggerHelper.getLogger(VAppInternalService.class);

    /**
     * Injected only when a matching bean exists; getComputeResources uses it to borrow vCenter
     * sessions.
     */
    @Autowired(required = false)
    private VcVimHandleFactory handleFactory;

    /**
     * Runs every activity this service submits; each submit returns the future for that activity's
     * result.
     */
    @Autowired(required = false)
    private SimpleActivityExecutor executor;

    public Future<Void> finalizeVAppCreation(final String vAppId,
                                             final VAppTypes.ConfigSpec spec,
                                             final String networkReservationToken) throws ResourceInUse {
        // Always returns an already fulfilled future.
        return Futures.<Void>immediateFuture(null);
    }

    public Future<VAppConfigSpec> constructVAppConfigSpec(String vAppId, final VAppTypes.ConfigSpec vAppConfigSpec) {
        // Only the vApp model and customization parts of the spec are passed on; the activity
        // fetches the current vim config itself when vAppId is non-null.
        ConstructVimVAppConfigSpecActivity activity = new ConstructVimVAppConfigSpecActivity(vAppId,
            vAppConfigSpec.getVApp(),
            vAppConfigSpec.getCustomization());

        return executor.submit(activity);
    }

    public Future<VAppTypes.ConfigSpec> constructVAppSpec(final String vAppId,
                                                          final String name,
                                                          final VAppConfigInfo config) {
        ConstructVAppSpecActivity activity = new ConstructVAppSpecActivity(vAppId, name, config);
        return executor.submit(activity);
    }

    public Future<VAppModel> constructVAppModel(final String vAppId,
                                                final String name,
                                                final VAppConfigInfo config) {
        ConstructVAppModelActivity activity = new ConstructVAppModelActivity(vAppId, name, config);
        return executor.submit(activity);
    }

    public Future<String> getTopLevelVApp(final String resPoolId) {
        return executor.submit(new GetTopLevelVAppActivity(resPoolId));
    }

    public Future<Collection<String>> getVmsInResourcePool(final String rpId) {
        // The visitor collects VM ids while the traversal visits nodes, so the transformer below
        // must read this same instance.
        final GetVmsVisitor visitor = new GetVmsVisitor();
        // Traversal starts at the resource pool node named by rpId; the activity's own result is
        // Void, and the useful output lives in the visitor.
        TraverseVAppTreeNodeActivity<Void> activity =
            new TraverseVAppTreeNodeActivity<Void>(null, null, VAppTreeNodeType.RESOURCE_POOL, rpId, visitor);
        Future<Void> future = executor.submit(activity);
        Function<Void, Collection<String>> transformer = new Function<Void, Collection<String>>() {
            @Override
            public Collection<String> apply(Void ignore) {
                return visitor.getVmIds();
            }
        };

        // lazyTransform calls the transformer on every get of the returned future, so each get
        // reads the visitor's list after the traversal future has completed.
        return Futures.lazyTransform(future, transformer);
    }

    /**
     * For A resource pool, get the parent compute resources, either a host, or a cluster
     */
    public Future<String> getComputeResources(String resourcePoolId) {
        // Filled asynchronously by the getOwner callback with the reference of the pool's owning
        // compute resource.
        BlockingFuture<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
        // The handle is closed as soon as the owner request is issued, before the result is
        // awaited.
        try (VcVimHandle handle = handleFactory.borrow()) {
            VcInventory inventory = handle.getInventory();
            inventory.getResourcePool(IdUtils.getMoRef(resourcePoolId)).getOwner(future);
        }

        // Converts the owner moref to a vAPI id only when the caller calls get.
        return moRefToStringFuture(future);
    }

    /**
     * From a location we can get a compute resource, which is returned as a
     * single-element list.
     */
    public Future<List<String>> getComputeResources(final Location location) {
        // The owner id found for the location's resource pool, say X, becomes the one-element list
        // [X].
        Future<String> f = getComputeResources(location.getResourcePoolId());
        Function<String, List<String>> function = new Function<String, List<String>>() {
            @Override
            public List<String> apply(String s) {
                return Collections.singletonList(s);
            }
        };
        return Futures.lazyTransform(f, function);
    }

    public Future<VAppChildren> getChildrenVApps(String vAppId) {
        // An id that does not validate as a VirtualApp moref short-circuits with an already
        // completed result of no children, and no activity is submitted.
        if(!IdUtils.isValidMoRef(vAppId, VirtualApp.class)) {
            logger.debug("Attempted to get children of invalid vApp moref ({0}), returning no children", vAppId);
            // One immutable empty list serves as both children collections.
            List<String> empty = Collections.emptyList();
            return Futures.immediateFuture(new VAppChildren(empty, empty));
        }

        return executor.submit(new GetChildrenVAppActivity(vAppId));
    }

    public Future<Location> getVAppLocation(String vAppId) {
        GetVAppLocationActivity activity = new GetVAppLocationActivity(vAppId);
        return executor.submit(activity);
    }

    public Future<Collection<String>> getNetworksForResourcePool(String resPoolId) {
        // Wraps the pool id as a resource-pool location so both network lookups share one
        // activity.
        return getNetworksForLocation(Location.resourcePool(resPoolId));
    }

    public Future<Collection<String>> getNetworksForLocation(Location location) {
        GetNetworksActivity activity = new GetNetworksActivity(location);
        return executor.submit(activity);
    }

    /* Helpers ----- */
    public static Future<String> moRefToStringFuture(Future<ManagedObjectReference> future) {
        // Public static helper used by getComputeResources; IdUtils.toVapiId runs lazily on each
        // get of the returned future.
        Function<ManagedObjectReference, String> moRefToString = new Function<ManagedObjectReference, String>() {
            @Override
            public String apply(ManagedObjectReference moRef) {
                return IdUtils.toVapiId(moRef);
            }
        };

        return Futures.lazyTransform(future, moRefToString);
    }
}
