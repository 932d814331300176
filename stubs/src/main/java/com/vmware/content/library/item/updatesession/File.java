// Stand-in for the vAPI client service com.vmware.content.library.item.updatesession.File (written from this project's calls).
package com.vmware.content.library.item.updatesession;

import java.util.List;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

/**
 * Lacks the real get and validate.
 */
public interface File {
   void add(String updateSessionId, FileTypes.AddSpec fileSpec, AsyncCallbackFuture<FileTypes.Info> asyncCallback);

   void list(String updateSessionId, AsyncCallbackFuture<List<FileTypes.Info>> asyncCallback);

   void remove(String updateSessionId, String fileName, AsyncCallbackFuture<Void> asyncCallback);
}
