// Stand-in for the vAPI binding types holder com.vmware.vcenter.ovf.ImportFlagTypes (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.std.LocalizableMessage;

public class ImportFlagTypes {
   public static class Info extends StructBase {
      public void setDescription(LocalizableMessage description) { _set("description", description); }
      public void setOption(String option) { _set("option", option); }
   }
}
