// Stand-in for the OVF library's com.vmware.ovf.ost.SectionElement: a section, a view over its XML node.
package com.vmware.ovf.ost;

import javax.xml.namespace.QName;

import com.vmware.ovf.impl.XNode;

public abstract class SectionElement extends Element {
   private static final long serialVersionUID = 1L;

   protected SectionElement(XNode node) {
      super(node);
   }

   /** The Info; an empty one when the (lax parsed) section has none. */
   public MsgElement getInfo() {
      XNode info = node.child("Info");
      return new MsgElement(info != null ? info : XNode.ovf("Info", ""));
   }

   public boolean isRequired() {
      return XNode.bool(node.attr("required"), true);
   }

   /** A new section node (OVF namespace of the context) with its Info. */
   protected static XNode newSection(String local, String info) {
      XNode n = XNode.ovf(local);
      n.add(XNode.ovf("Info", info));
      return n;
   }

   /** A new VMware extension section node with its Info. */
   protected static XNode newVmwSection(String local, String info, boolean required) {
      XNode n = new XNode(new QName(XNode.VMW, local, "vmw"));
      n.set("required", String.valueOf(required));
      n.add(XNode.ovf("Info", info));
      return n;
   }
}
