// Stand-in for the OVF library's com.vmware.ovf.ost.VirtualSystemElement (written from this project's calls).
package com.vmware.ovf.ost;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.impl.XNode;

public class VirtualSystemElement extends ContentElement {
   private static final long serialVersionUID = 1L;

   public VirtualSystemElement(XNode node, MsgElement info, MsgElement name) {
      super(node, info, name);
   }

   public VirtualSystemElement copy(String newId) {
      XNode n = new XNode(node.name);
      n.attrs.putAll(node.attrs);
      n.set("id", newId);
      VirtualSystemElement vs = new VirtualSystemElement(n, info, name);
      vs.sections.addAll(sections);
      return vs;
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder extends ContentElement.ContentBuilder<Builder> {
      public VirtualSystemElement build() throws OvfException {
         return fill(new VirtualSystemElement(newNode("VirtualSystem"), info, null));
      }
   }
}
