// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.DeploymentOptionParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import java.util.List;

public class DeploymentOptionParams extends StructBase {
   public List<DeploymentOption> getDeploymentOptions() { return (List<DeploymentOption>) _get("deployment_options"); }
   public void setDeploymentOptions(List<DeploymentOption> deploymentOptions) { _set("deployment_options", deploymentOptions); }
   public String getSelectedKey() { return (String) _get("selected_key"); }
   public void setSelectedKey(String selectedKey) { _set("selected_key", selectedKey); }
   public String getType() { return (String) _get("type"); }
   public void setType(String type) { _set("type", type); }
}
