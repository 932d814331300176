/*
 * Holds one hub's URI together with its per-fabric placement data and offers shortcuts that pick
 * out the storage, compute or network entry.
 */
package com.vmware.vdcs.vm;

import com.vmware.vdcs.placement.api.FabricData;
import com.vmware.vdcs.util.VdcsUtil;

import java.io.Serializable;
import java.net.URI;
import java.util.List;

/**
 * Class that contains placement data of a hub per fabric
 *
 */
public class PlacementData implements Serializable {

   /**
    * Default serialVersionUID
    */
   private static final long serialVersionUID = 1L;

   private final URI hub;
   private final List<FabricData> fabricData;

   public PlacementData(URI hub,
                        List<FabricData> fabricData) {
      this.hub = hub;
      // The list is kept by reference, not copied.
      this.fabricData = fabricData;

   }

   /* Getters */
   public List<FabricData> getFabricData() {
      return fabricData;
   }

   public URI getHub() {
      return hub;
   }

   /**
    * Each fabric getter hands its fabric kind and the stored list to VdcsUtil.getFabricData, so
    * what a missing entry returns is decided there.
    */
   public FabricData getStorageFabricData() {
      return VdcsUtil.getFabricData(FabricData.Fabric.STORAGE, fabricData);
   }

   public FabricData getComputeFabricData() {
      return VdcsUtil.getFabricData(FabricData.Fabric.COMPUTE, fabricData);
   }

   public FabricData getNetworkFabricData() {
      return VdcsUtil.getFabricData(FabricData.Fabric.NETWORK, fabricData);
   }

   @Override
   public String toString() {
      return String.format("PlacementData [hub=%s, fabricData=%s]", hub, fabricData);
   }


}
