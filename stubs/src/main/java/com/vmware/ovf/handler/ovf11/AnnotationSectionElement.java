// Stand-in for the OVF library's com.vmware.ovf.handler.ovf11.AnnotationSectionElement (written from this project's calls).
package com.vmware.ovf.handler.ovf11;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.SectionElement;

public class AnnotationSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public AnnotationSectionElement(XNode node) {
      super(node);
   }

   public MsgElement getAnnotation() {
      XNode a = node.child("Annotation");
      return a == null ? null : new MsgElement(a);
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder {
      private String annotation;

      public Builder annotation(String annotation) {
         this.annotation = annotation;
         return this;
      }

      public AnnotationSectionElement build() throws OvfException {
         XNode n = newSection("AnnotationSection", "A human-readable annotation");
         n.add(XNode.ovf("Annotation", annotation == null ? "" : annotation));
         return new AnnotationSectionElement(n);
      }
   }
}
