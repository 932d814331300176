// Stand-in for the vAPI client service com.vmware.content.library.item.downloadsession.File (written from this project's calls).
package com.vmware.content.library.item.downloadsession;

import java.util.List;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

/**
 * Lacks the real service's get.
 */
public interface File {
   void list(String downloadSessionId, AsyncCallbackFuture<List<FileTypes.Info>> asyncCallback);

   void prepare(String downloadSessionId, String fileName, FileTypes.EndpointType endpointType,
                AsyncCallbackFuture<FileTypes.Info> asyncCallback);
}
