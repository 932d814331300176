/*
 * Identifies where an entity lives, currently only by resource pool id; the private constructor
 * leaves the static resourcePool factory as the only way to build one.
 */
package com.vmware.vdcs.vapp.impl;

import java.io.Serializable;

/**
 * Location class encapsulating specific entity location
 */
public class Location implements Serializable {

   /** The Constant serialVersionUID. */
   private static final long serialVersionUID = 1L;

   private final String resourcePoolId;

   //Private constructor
   private Location(String resourcePoolID) {
      resourcePoolId = resourcePoolID;
   }

   public static Location resourcePool(String resourcePoolID) {
      return new Location(resourcePoolID);
   }

   public String getResourcePoolId() {
      return resourcePoolId;
   }

   /**
    * Returns the resource pool id as well, since that is the only location kind.
    */
   public String getEntityId() {
      return resourcePoolId;
   }
}
