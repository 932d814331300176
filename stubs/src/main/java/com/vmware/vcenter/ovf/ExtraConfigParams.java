// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.ExtraConfigParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import java.util.List;

public class ExtraConfigParams extends StructBase {
   public List<String> getExcludeKeys() { return (List<String>) _get("exclude_keys"); }
   public void setExcludeKeys(List<String> excludeKeys) { _set("exclude_keys", excludeKeys); }
   public List<ExtraConfig> getExtraConfigs() { return (List<ExtraConfig>) _get("extra_configs"); }
   public void setExtraConfigs(List<ExtraConfig> extraConfigs) { _set("extra_configs", extraConfigs); }
   public List<String> getIncludeKeys() { return (List<String>) _get("include_keys"); }
   public void setIncludeKeys(List<String> includeKeys) { _set("include_keys", includeKeys); }
   /**
    * There is no getType here, unlike the vAPI binding.
    */
   public void setType(String type) { _set("type", type); }
}
