// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.DiskSpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;

public class DiskSpec extends StructBase {
   /**
    * Getter only; real vAPI bindings also have a setter.
    */
   public String getResourceType() { return (String) _get("resource_type"); }
}
