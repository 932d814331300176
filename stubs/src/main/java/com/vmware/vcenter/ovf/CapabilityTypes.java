// Stand-in for the vAPI binding types holder com.vmware.vcenter.ovf.CapabilityTypes (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;

public class CapabilityTypes {
   public static class CapabilityInfo extends StructBase {
      public void setExportOva(Boolean exportOva) { _set("export_ova", exportOva); }
      public void setImportOva(Boolean importOva) { _set("import_ova", importOva); }
   }
}
