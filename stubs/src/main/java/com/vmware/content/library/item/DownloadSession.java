// Stand-in for the vAPI client service com.vmware.content.library.item.DownloadSession (written from this project's calls).
package com.vmware.content.library.item;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

public interface DownloadSession {
   void create(String clientToken, DownloadSessionModel createSpec, AsyncCallbackFuture<String> asyncCallback);

   void cancel(String downloadSessionId, AsyncCallbackFuture<Void> asyncCallback);

   void delete(String downloadSessionId, AsyncCallbackFuture<Void> asyncCallback);
}
