package com.vmware.vdcs.api;

import com.vmware.vdcs.placement.api.FabricData;
import com.vmware.vim.binding.vim.cluster.PlacementSpec;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A fabric's contribution to a placement spec before vCenter is asked to place
 * the subject in the hub.
 */
public interface FabricPlacementSpecPopulator {

   /**
    * @param subject the entity to place (a VM)
    * @param hub the placement hub (cluster)
    * @param fabricData the fabric data of the hub
    * @param placementSpec the spec to populate
    * @return the populated spec
    */
   Future<PlacementSpec> populatePlacementSpec(URI subject, URI hub,
         List<FabricData> fabricData, PlacementSpec placementSpec);
}
