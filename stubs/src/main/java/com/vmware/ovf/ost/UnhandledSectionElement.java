// Stand-in for the OVF library's com.vmware.ovf.ost.UnhandledSectionElement: an unknown section kept as XML.
package com.vmware.ovf.ost;

import com.vmware.ovf.impl.XNode;

public class UnhandledSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public UnhandledSectionElement(XNode node) {
      super(node);
   }
}
