// Stand-in for the vAPI binding structure com.vmware.content.library.ItemModel (written from this project's calls).
package com.vmware.content.library;

import com.vmware.vapi.bindings.StructBase;

/**
 * Holds only id, library id, name, type and description, unlike the vAPI binding, which also has
 * size, version and times.
 */
public class ItemModel extends StructBase {
   public String getId() { return (String) _get("id"); }
   public void setId(String id) { _set("id", id); }

   public String getLibraryId() { return (String) _get("libraryId"); }
   public void setLibraryId(String libraryId) { _set("libraryId", libraryId); }

   public String getName() { return (String) _get("name"); }
   public void setName(String name) { _set("name", name); }

   public String getType() { return (String) _get("type"); }
   public void setType(String type) { _set("type", type); }

   public String getDescription() { return (String) _get("description"); }
   public void setDescription(String description) { _set("description", description); }
}
