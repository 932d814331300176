// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.VServiceDependency (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;

/**
 * Required and type are set-only here, while the real structure also has getters for them.
 */
public class VServiceDependency extends StructBase {
   public String getId() { return (String) _get("id"); }
   public void setId(String id) { _set("id", id); }
   public void setRequired(Boolean required) { _set("required", required); }
   public String getSelectedProvider() { return (String) _get("selected_provider"); }
   public void setSelectedProvider(String selectedProvider) { _set("selected_provider", selectedProvider); }
   public void setType(String type) { _set("type", type); }
}
