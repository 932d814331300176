// Stand-in for the vAPI binding types holder com.vmware.content.library.item.StorageTypes (written from this project's calls).
package com.vmware.content.library.item;

import com.vmware.vapi.bindings.StructBase;

import java.net.URI;
import java.util.List;

public class StorageTypes {
   public static class Info extends StructBase {
      public String getName() { return (String) _get("name"); }
      public void setName(String name) { _set("name", name); }

      @SuppressWarnings("unchecked")
      public List<URI> getStorageUris() { return (List<URI>) _get("storageUris"); }
      public void setStorageUris(List<URI> storageUris) { _set("storageUris", storageUris); }
   }
}
