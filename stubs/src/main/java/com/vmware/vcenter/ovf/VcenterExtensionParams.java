// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.VcenterExtensionParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;

/**
 * Required is set-only here, while the real structure also has a getter for it.
 */
public class VcenterExtensionParams extends StructBase {
   public Boolean getRegistrationAccepted() { return (Boolean) _get("registration_accepted"); }
   public void setRegistrationAccepted(Boolean registrationAccepted) { _set("registration_accepted", registrationAccepted); }
   public void setRequired(Boolean required) { _set("required", required); }
   public String getType() { return (String) _get("type"); }
   public void setType(String type) { _set("type", type); }
}
