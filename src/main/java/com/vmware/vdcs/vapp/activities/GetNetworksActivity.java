package com.vmware.vdcs.vapp.activities;

import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.nsx.impl.NetworkImpl;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.vapp.MessageKeys;
import com.vmware.vdcs.vapp.VAppInternalService;
import com.vmware.vdcs.vapp.impl.Location;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to return the all the vcenter nsx networks active for a vapp.
 *
 * The vApp will be supplied as a resoure pool id or vApp id. Since we don't
 * know which of the two we've been supplied, we query for the top level vapp
 * containing the resource pool.
 *
 */
@TransientActivity
public class GetNetworksActivity extends SimpleActivity<Collection<String>> {

   // Defined futures
   private static final String ALL_NETWORKS_FUTURE = "allNetworks";
   private static final String COMPUTE_RESOUCES_FUTURES = "computeResources";
   private static final String TOP_LEVEL_FUTURE = "topLevel";

   private static final GetNetworksActivity PHASES =
      Phases.of (GetNetworksActivity.class);

   @Autowired
   private VAppInternalService vAppInternalService;

   @Autowired
   private NetworkImpl networkService;

   private Location location;
   private List<String> computeResourceIds;


   public GetNetworksActivity () {
   }


   public GetNetworksActivity (Location location) {
      // The location must not be null. Its entity id becomes the activity's entity id.
      super (ActivityUtils.newHandle (), location.getEntityId ());
      this.location = location;
   }


   @Override
   public Phase phaseBegin () {

      // Kick off an async future to get the comptue resources for the location.
      Future<List<String>> computeResourceFuture =
         vAppInternalService.getComputeResources (location);
      registerFuture (COMPUTE_RESOUCES_FUTURES, computeResourceFuture);

      // Find the top level vapp for the resource pool. If this is a flatted
      // vapp, then the resource pool will be the parent of the vapp.
      String resourcePoolId = location.getResourcePoolId ();
      // The top-level future is registered only when a resource pool id is present.
      // phaseGetNetworks must test the same condition before reading it.
      if (resourcePoolId != null) {
         // VirtualApps are always owned by a root resource pool,
         // so its possible for this to return null.
         Future<String> topLevelVApp =
            vAppInternalService.getTopLevelVApp (resourcePoolId);
         registerFuture (TOP_LEVEL_FUTURE, topLevelVApp);
      }

      return PHASES.phaseGetNetworks ();
   }


   Phase phaseGetNetworks () {
      // Compute resources must be resolved first because they are the input to the network query.
      try {
         // Get the list of compute resources to query.
         computeResourceIds = getFutureResult (COMPUTE_RESOUCES_FUTURES);
      } catch (ExecutionException e) {
         return finish (e.getCause ());
      }

      String resourcePoolId = location.getResourcePoolId ();
      if (resourcePoolId != null) {
         try {
            // Top level vApp.
            getFutureResult (TOP_LEVEL_FUTURE);
         } catch (ExecutionException e) {
            return finish (e.getCause ());
         }
      }

      // Query for the network resources in the compute resources
      Future<List<String>> nwIds =
         networkService.listByComputeResources (computeResourceIds);
      registerFuture (ALL_NETWORKS_FUTURE, nwIds);
      return PHASES.phaseFilterNetworks ();
   }


   // XXX filter supported types (eg depending on where the vm using
   // this service is located.
   Phase phaseFilterNetworks () {

      List<String> networkIdList;
      try {
         networkIdList = getFutureResult (ALL_NETWORKS_FUTURE);
      } catch (ExecutionException e) {
         Throwable error = e.getCause ();
         // A NotAllowedInCurrentState from the network listing is reported to callers as
         // ResourceBusy with the vapp_busy message.
         if (error instanceof NotAllowedInCurrentState) {
            error = VapiErrorBuilder.build(ResourceBusy.class, MessageKeys.vapp_busy, new Object[ 0 ]);
         }
         return finish (error);
      }

      // The set drops duplicate network ids and does not keep the listing order.
      Collection<String> networkIds = new HashSet<String> (networkIdList);
      return finish (networkIds);
   }

}
