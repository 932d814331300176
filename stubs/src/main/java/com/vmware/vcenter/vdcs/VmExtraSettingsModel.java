// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VmExtraSettingsModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;
import java.util.Map;

public class VmExtraSettingsModel extends StructBase {
   public Map<String, String> getExtraConfig() { return (Map<String, String>) _get("extra_config"); }
   public void setExtraConfig(Map<String, String> extraConfig) { _set("extra_config", extraConfig); }
   public void setId(String id) { _set("id", id); }
}
