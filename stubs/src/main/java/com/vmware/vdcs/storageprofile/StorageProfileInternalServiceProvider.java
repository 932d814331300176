// Stand-in for the vAPI binding provider interface com.vmware.vdcs.storageprofile.StorageProfileInternalServiceProvider (written from this project's calls).
package com.vmware.vdcs.storageprofile;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;
import java.util.Map;

public interface StorageProfileInternalServiceProvider {
   void listDatastores(AsyncContext<Map<String, StorageProfileInternalServiceTypes.StorageProfileDatastores>> asyncContext);
   void list(AsyncContext<List<StorageProfileInternalServiceTypes.StorageProfileSpec>> asyncContext);
   void get(String profileName, AsyncContext<String> asyncContext);
   void delete(List<String> storageProfileNames, AsyncContext<List<StorageProfileInternalServiceTypes.DeletionResult>> asyncContext);
   void assignStorageProfileToDatastore(String profileName, String datastoreName, AsyncContext<Void> asyncContext);
   void unassignStorageProfileFromDatastore(String profileName, String datastoreName, AsyncContext<Void> asyncContext);
}
