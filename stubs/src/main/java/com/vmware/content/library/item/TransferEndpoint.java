// Stand-in for the vAPI binding structure com.vmware.content.library.item.TransferEndpoint (written from this project's calls).
package com.vmware.content.library.item;

import com.vmware.vapi.bindings.StructBase;

import java.net.URI;

public class TransferEndpoint extends StructBase {
   public URI getUri() { return (URI) _get("uri"); }
   public void setUri(URI uri) { _set("uri", uri); }
}
