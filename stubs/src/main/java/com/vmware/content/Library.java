// Stand-in for the vAPI client service com.vmware.content.Library (written from this project's calls).
package com.vmware.content;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

public interface Library {
   LibraryModel get(String libraryId);

   void get(String libraryId, AsyncCallbackFuture<LibraryModel> asyncCallback);
}
