// Stand-in for the vAPI client service com.vmware.content.library.item.Storage (written from this project's calls).
package com.vmware.content.library.item;

import java.util.List;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

public interface Storage {
   void list(String libraryItemId, AsyncCallbackFuture<List<StorageTypes.Info>> asyncCallback);
}
