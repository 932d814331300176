package com.vmware.vdcs.storagefabric.impl;

import com.google.common.util.concurrent.Futures;
import com.vmware.vdcs.api.FabricPlacementSpecPopulator;
import com.vmware.vdcs.placement.api.FabricData;
import com.vmware.vim.binding.vim.cluster.PlacementSpec;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Future;

import org.springframework.stereotype.Component;

/**
 * The storage fabric's part of a VM placement spec. The storage requirements
 * (datastore of the VM home, disk backings and their storage profiles) are
 * already in the spec's config spec, so vCenter places the VM with them as
 * they are.
 */
@Component("storageVmPlacementSpecPopulator")
public class StorageVmPlacementSpecPopulator implements FabricPlacementSpecPopulator {
   private static final Logger logger =
         LoggerHelper.getLogger(StorageVmPlacementSpecPopulator.class);

   @Override
   public Future<PlacementSpec> populatePlacementSpec(URI subject, URI hub,
         List<FabricData> fabricData, PlacementSpec placementSpec) {
      logger.trace("Placement spec of {0} in {1} with fabric data {2}: {3}", subject, hub,
            fabricData, placementSpec);
      // Returns the same spec object unchanged in an already completed future. The fabric data is
      // only logged.
      return Futures.immediateFuture(placementSpec);
   }
}
