// Stand-in for the vCDE interface com.vmware.vcde.ispublishing.persist.DirtyMarkerDao (written from this project's calls).
package com.vmware.vcde.ispublishing.persist;

import java.util.Collection;
import java.util.List;

/** Persistence of the dirty markers. */
public interface DirtyMarkerDao {
   List<DirtyMarkerModel> getDirtyMarkersNeedPermission(int maxResults);

   void update(Collection<DirtyMarkerModel> dirtyMarkers);

   byte[] getOpaqueData(long generation);
}
