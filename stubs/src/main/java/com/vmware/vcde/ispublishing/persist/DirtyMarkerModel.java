// Stand-in for the vCDE interface com.vmware.vcde.ispublishing.persist.DirtyMarkerModel (written from this project's calls).
package com.vmware.vcde.ispublishing.persist;

import java.util.Date;

/** A change record ("dirty marker") published to the inventory service. */
public interface DirtyMarkerModel {
   Long getGenerationNumber();

   String getProviderId();

   String getResourceId();

   String getBindingClassName();

   String getChangeType();

   Date getTimestamp();

   String getOwner();

   boolean isPermissionAssigned();

   byte[] getOpaqueData();
}
