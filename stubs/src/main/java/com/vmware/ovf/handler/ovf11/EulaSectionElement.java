// Stand-in for the OVF library's com.vmware.ovf.handler.ovf11.EulaSectionElement (written from this project's calls).
package com.vmware.ovf.handler.ovf11;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.SectionElement;

public class EulaSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public EulaSectionElement(XNode node) {
      super(node);
   }

   public MsgElement getLicense() {
      XNode l = node.child("License");
      return new MsgElement(l != null ? l : XNode.ovf("License", ""));
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder {
      private String license;

      public Builder license(String license) {
         this.license = license;
         return this;
      }

      public EulaSectionElement build() throws OvfException {
         XNode n = newSection("EulaSection", "End User License Agreement");
         n.add(XNode.ovf("License", license == null ? "" : license));
         return new EulaSectionElement(n);
      }
   }
}
