// Stand-in for the vAPI binding types holder com.vmware.vcenter.vdcs.VAppTypes (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;

public class VAppTypes {
   public static class ConfigSpec extends StructBase {
      public VAppCustomizationModel getCustomization() { return (VAppCustomizationModel) _get("customization"); }
      public void setCustomization(VAppCustomizationModel customization) { _set("customization", customization); }
      public VAppModel getVApp() { return (VAppModel) _get("vapp"); }
      public void setVApp(VAppModel vApp) { _set("vapp", vApp); }
   }
}
