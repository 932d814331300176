/*
 * Holds the internal value types for the VM service. VirtualMachinePlacementSpec is an immutable,
 * serializable holder. It pairs a vim PlacementSpec with the target cluster URI and a list of
 * FabricData, and it defines value equality over those three fields.
 */
package com.vmware.vdcs.vm.api;

import com.vmware.vdcs.placement.api.FabricData;
import com.vmware.vim.binding.vim.cluster.PlacementSpec;

import java.io.Serializable;
import java.net.URI;
import java.util.List;

public interface VirtualMachineServiceTypesInternal
{
   /**
    * Its fields are set only in the constructor and no setters exist, so each field keeps the
    * reference it was built with. The FabricData list is not copied, so changes made through that
    * list still show through getFabricData.
    */
   public final static class VirtualMachinePlacementSpec implements Serializable
   {
      public VirtualMachinePlacementSpec(PlacementSpec placementSpec,
            URI cluster,
            List<FabricData> fabricData) {
         super();
         this.placementSpec = placementSpec;
         this.cluster = cluster;
         this.fabricData = fabricData;
      }
   
      private static final long serialVersionUID = 1L;
   
      private PlacementSpec placementSpec;
      private URI cluster;
      private List<FabricData> fabricData;
   
      public PlacementSpec getPlacementSpec()
      {
         return this.placementSpec;
      }
      
      public URI getCluster() {
         return this.cluster;
      }
      
      public List<FabricData> getFabricData() {
         return this.fabricData;
      }
   
      @Override
      public boolean equals(Object obj)
      {
         if (obj == this) {
            return true;
         }
         if (!(obj instanceof VirtualMachinePlacementSpec)) {
            return false;
         }
   
         VirtualMachinePlacementSpec other = (VirtualMachinePlacementSpec)obj;
         // Each field matches when both sides refer to the same object, which includes both being
         // null, or when this side is non-null and its equals accepts the other side.
         if ((this.placementSpec != other.placementSpec)
               && ((this.placementSpec == null) || (!this.placementSpec.equals(other.placementSpec)))) {
            return false;
         }
         if ((this.cluster != other.cluster)
               && ((this.cluster == null) || (!this.cluster.equals(other.cluster)))) {
            return false;
         }
         if ((this.fabricData != other.fabricData)
               && ((this.fabricData == null) || (!this.fabricData.equals(other.fabricData)))) {
            return false;
         }
         return true;
      }
   
      @Override
      public int hashCode()
      {
         // A null field adds 0, so equal field values, nulls included, always give equal hashes,
         // as equals requires.
         int hc1 = 0;
         if (this.placementSpec != null) {
            hc1 = this.placementSpec.hashCode();
         }
   
         int hc2 = 0;
         if (this.cluster != null) {
            hc2 = this.cluster.hashCode();
         }
         
         int hc3 = 0;
         if (this.fabricData != null) {
            hc3 = this.fabricData.hashCode();
         }
         // The fields are weighted so that swapping their values usually changes the result:
         // hashes 2, 3 and 5 give 2*37 + 3*21 + 5 = 142. Overflow wraps silently in int
         // arithmetic.
         return hc1 * 37 + hc2 * 21 + hc3;
      }
   
      @Override
      public String toString()
      {
         // The fields are printed in constructor order; a null field prints as "null".
         return String.format("VirtualMachinePlacementSpec<%s,%s,%s>", new Object[] { this.placementSpec, this.cluster, this.fabricData });
      }
   }
}
