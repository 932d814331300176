// Stand-in for the OVF library's com.vmware.ovf.handler.vmw.CpuCompatibilitySectionElement (kept as given).
package com.vmware.ovf.handler.vmw;

import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.SectionElement;

public class CpuCompatibilitySectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public CpuCompatibilitySectionElement(XNode node) {
      super(node);
   }
}
