// Stand-in for the activity toolkit type com.vmware.vcloud.activity.toolkit.lock.BusyEntityLockException (written from this project's calls).
package com.vmware.vcloud.activity.toolkit.lock;

/** Thrown when an entity is locked by another activity. */
public class BusyEntityLockException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public BusyEntityLockException(String message) {
      super(message);
   }
}
