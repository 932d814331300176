package com.vmware.vdcs.placement.api;

import java.io.Serializable;

/**
 * Placement data that one fabric (compute, network or storage) contributes
 * for a placement hub.
 */
public class FabricData implements Serializable {
   private static final long serialVersionUID = 1L;

   public enum Fabric {
      COMPUTE, NETWORK, STORAGE
   }

   /**
    * Set once by the constructor and never checked for null; a null value makes toString print
    * FabricData[null].
    */
   private final Fabric fabricName;

   public FabricData(Fabric fabricName) {
      this.fabricName = fabricName;
   }

   public Fabric getFabricName() {
      return fabricName;
   }

   @Override
   public String toString() {
      return "FabricData[" + fabricName + "]";
   }
}
