// Stand-in for the vAPI client service com.vmware.content.library.Item (written from this project's calls).
package com.vmware.content.library;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

public interface Item {
   ItemModel get(String libraryItemId);

   void get(String libraryItemId, AsyncCallbackFuture<ItemModel> asyncCallback);

   void create(String clientToken, ItemModel createSpec, AsyncCallbackFuture<String> asyncCallback);

   void delete(String libraryItemId, AsyncCallbackFuture<Void> asyncCallback);
}
