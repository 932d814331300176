// Stand-in for the vAPI client service com.vmware.transfer.TransferService (written from this project's calls).
package com.vmware.transfer;

import java.util.List;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

public interface TransferService {
   void createSession(String clientToken, List<TransferItem> items, AsyncCallbackFuture<String> asyncCallback);

   void addItems(String sessionId, List<TransferItem> items, AsyncCallbackFuture<Void> asyncCallback);

   void getItemStates(String sessionId, AsyncCallbackFuture<List<TransferItemState>> asyncCallback);

   void releaseSession(String sessionId, AsyncCallbackFuture<Void> asyncCallback);
}
