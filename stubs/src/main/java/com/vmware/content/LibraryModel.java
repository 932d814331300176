// Stand-in for the vAPI binding structure com.vmware.content.LibraryModel (written from this project's calls).
package com.vmware.content;

import com.vmware.content.library.OptimizationInfo;
import com.vmware.content.library.StorageBacking;
import com.vmware.vapi.bindings.StructBase;

import java.util.List;

/**
 * Holds only id, name, optimization info and storage backings, unlike the vAPI binding, which also
 * has description, type, publish and subscription info and more.
 */
public class LibraryModel extends StructBase {
   public String getId() { return (String) _get("id"); }
   public void setId(String id) { _set("id", id); }

   public String getName() { return (String) _get("name"); }
   public void setName(String name) { _set("name", name); }

   public OptimizationInfo getOptimizationInfo() { return (OptimizationInfo) _get("optimizationInfo"); }
   public void setOptimizationInfo(OptimizationInfo optimizationInfo) { _set("optimizationInfo", optimizationInfo); }

   @SuppressWarnings("unchecked")
   public List<StorageBacking> getStorageBackings() { return (List<StorageBacking>) _get("storageBackings"); }
   public void setStorageBackings(List<StorageBacking> storageBackings) { _set("storageBackings", storageBackings); }
}
