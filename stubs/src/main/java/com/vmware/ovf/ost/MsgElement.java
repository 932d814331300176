// Stand-in for the OVF library's com.vmware.ovf.ost.MsgElement (OVF Msg_Type; written from this project's calls).
package com.vmware.ovf.ost;

import javax.xml.namespace.QName;

import com.vmware.ovf.impl.XNode;

public class MsgElement extends Element {
   private static final long serialVersionUID = 1L;

   public MsgElement(XNode node) {
      super(node);
   }

   /** The text localized through the message bundle, else the element's own text. */
   public String getText() {
      if (node.localized != null) {
         return node.localized;
      }
      return node.text == null ? "" : node.text;
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder {
      public MsgElement build(QName name, String text) {
         XNode n = new XNode(name);
         n.text = text;
         return new MsgElement(n);
      }
   }
}
