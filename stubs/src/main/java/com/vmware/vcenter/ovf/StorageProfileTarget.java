// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.StorageProfileTarget (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;

public class StorageProfileTarget extends StructBase {
   public String getId() { return (String) _get("id"); }
   public void setId(String id) { _set("id", id); }
   public String getName() { return (String) _get("name"); }
   public void setName(String name) { _set("name", name); }
}
