// Stand-in for the OVF library's com.vmware.ovf.ost.VirtualSystemCollectionElement (written from this project's calls).
package com.vmware.ovf.ost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.impl.XNode;

public class VirtualSystemCollectionElement extends ContentElement {
   private static final long serialVersionUID = 1L;

   private final List<ContentElement> children = new ArrayList<>();

   public VirtualSystemCollectionElement(XNode node, MsgElement info, MsgElement name) {
      super(node, info, name);
   }

   public Collection<ContentElement> getChildren() {
      return children;
   }

   public void addChild(ContentElement child) {
      children.add(child);
   }

   public ContentElement getChild(String ovfId) {
      for (ContentElement c : children) {
         if (ovfId.equals(c.getOvfId())) {
            return c;
         }
      }
      return null;
   }

   @Override
   public Collection<ContentElement> getChildContent() {
      return children;
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder extends ContentElement.ContentBuilder<Builder> {
      private final List<ContentElement> content = new ArrayList<>();

      public Builder content(ContentElement child) {
         content.add(child);
         return this;
      }

      public VirtualSystemCollectionElement build() throws OvfException {
         VirtualSystemCollectionElement vsc = fill(
               new VirtualSystemCollectionElement(newNode("VirtualSystemCollection"), info, null));
         vsc.children.addAll(content);
         return vsc;
      }
   }
}
