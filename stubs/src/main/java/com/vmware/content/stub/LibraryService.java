// Stand-in for the content library service com.vmware.content.Library: the libraries of the in-memory store.
package com.vmware.content.stub;

import java.util.List;

import com.vmware.content.Library;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.OptimizationInfo;
import com.vmware.content.library.StorageBacking;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

final class LibraryService implements Library {
   /** The backing of every library here: a local folder, not a datastore. */
   static final StorageBacking.Type LOCAL_FOLDER = StorageBacking.Type.valueOf("OTHER");

   private final Store store;
   private final Calls calls;

   LibraryService(Store store, Calls calls) {
      this.store = store;
      this.calls = calls;
   }

   @Override
   public LibraryModel get(String libraryId) {
      LibraryModel stored = store.library(libraryId);
      // Only id, name, one backing and the optimization flag are set; the published model also
      // carries type, description and times.
      LibraryModel library = new LibraryModel();
      library.setId(stored.getId());
      library.setName(stored.getName());
      StorageBacking backing = new StorageBacking();
      backing.setType(LOCAL_FOLDER);
      library.setStorageBackings(List.of(backing));
      OptimizationInfo optimization = new OptimizationInfo();
      optimization.setOptimizeRemotePublishing(false);
      library.setOptimizationInfo(optimization);
      return library;
   }

   @Override
   public void get(String libraryId, AsyncCallbackFuture<LibraryModel> asyncCallback) {
      calls.run(asyncCallback, () -> get(libraryId));
   }
}
