// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.UnknownSectionParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import java.util.List;

public class UnknownSectionParams extends StructBase {
   public void setType(String type) { _set("type", type); }
   public void setUnknownSections(List<UnknownSection> unknownSections) { _set("unknown_sections", unknownSections); }
}
