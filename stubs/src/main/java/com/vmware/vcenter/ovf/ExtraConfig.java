// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.ExtraConfig (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;

public class ExtraConfig extends StructBase {
   public void setKey(String key) { _set("key", key); }
   public void setValue(String value) { _set("value", value); }
   public void setVirtualSystemId(String virtualSystemId) { _set("virtual_system_id", virtualSystemId); }
}
