// Stand-in for the vAPI binding structure com.vmware.content.library.item.DownloadSessionModel (written from this project's calls).
package com.vmware.content.library.item;

import com.vmware.vapi.bindings.StructBase;

public class DownloadSessionModel extends StructBase {
   public String getLibraryItemId() { return (String) _get("libraryItemId"); }
   public void setLibraryItemId(String libraryItemId) { _set("libraryItemId", libraryItemId); }
}
