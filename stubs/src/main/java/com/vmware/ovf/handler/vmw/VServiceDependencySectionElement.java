// Stand-in for the OVF library's com.vmware.ovf.handler.vmw.VServiceDependencySectionElement (written from this project's calls).
package com.vmware.ovf.handler.vmw;

import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.SectionElement;

public class VServiceDependencySectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public VServiceDependencySectionElement(XNode node) {
      super(node);
   }

   /** vmw:id (for the project's VServiceUtil, which is missing from the repo). */
   public String getId() {
      return node.vmw("id");
   }

   public MsgElement getType() {
      XNode t = node.child("Type");
      return new MsgElement(t != null ? t : XNode.ovf("Type", ""));
   }
}
