package com.vmware.vdcs.storagefabric.api;

import com.vmware.vdcs.placement.api.FabricData;
import com.vmware.vim.binding.vim.cluster.PlacementResult;
import com.vmware.vim.binding.vim.vm.ConfigSpec;

import java.net.URI;
import java.util.concurrent.Future;

/**
 * The storage fabric's view of virtual machines: their storage profiles, and
 * the storage part of their placement.
 */
public interface StorageVirtualMachineService {

   /**
    * @param vmUri the VM
    * @return the storage profiles of the VM home and of its disks
    */
   Future<ProfileConfigInfo> getProfileConfigInfo(URI vmUri);

   /**
    * Applies the datastores chosen by a placement to the config spec of a VM
    * to be created.
    *
    * @param configSpec the config spec to complete
    * @param hubUri the placement hub (cluster)
    * @param placementResult the placement recommended by vCenter
    * @param storageFabricData the storage fabric data of the hub, may be null
    * @return the completed config spec
    */
   Future<ConfigSpec> populateVimConfigSpec(ConfigSpec configSpec, URI hubUri,
         PlacementResult placementResult, FabricData storageFabricData);
}
