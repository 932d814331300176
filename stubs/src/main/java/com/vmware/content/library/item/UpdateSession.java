// Stand-in for the vAPI client service com.vmware.content.library.item.UpdateSession (written from this project's calls).
package com.vmware.content.library.item;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

/**
 * Only the callback forms; the vAPI interface also has synchronous ones and get, list and fail.
 */
public interface UpdateSession {
   void create(String clientToken, UpdateSessionModel createSpec, AsyncCallbackFuture<String> asyncCallback);

   void complete(String updateSessionId, AsyncCallbackFuture<Void> asyncCallback);

   void cancel(String updateSessionId, AsyncCallbackFuture<Void> asyncCallback);

   void delete(String updateSessionId, AsyncCallbackFuture<Void> asyncCallback);

   void keepAlive(String updateSessionId, Long clientProgress, AsyncCallbackFuture<Void> asyncCallback);
}
