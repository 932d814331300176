// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.DeploymentOption (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;

public class DeploymentOption extends StructBase {
   public Boolean getDefaultChoice() { return (Boolean) _get("default_choice"); }
   public void setDefaultChoice(Boolean defaultChoice) { _set("default_choice", defaultChoice); }
   /**
    * There are no getters for description or label here, unlike the vAPI binding.
    */
   public void setDescription(String description) { _set("description", description); }
   public String getKey() { return (String) _get("key"); }
   public void setKey(String key) { _set("key", key); }
   public void setLabel(String label) { _set("label", label); }
}
