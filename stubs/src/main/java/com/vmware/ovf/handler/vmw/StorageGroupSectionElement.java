// Stand-in for the OVF library's com.vmware.ovf.handler.vmw.StorageGroupSectionElement (written from this project's calls).
package com.vmware.ovf.handler.vmw;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.SectionElement;

public class StorageGroupSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public StorageGroupSectionElement(XNode node) {
      super(node);
   }

   public String getId() {
      return node.vmw("id");
   }

   public String getName() {
      return node.vmw("name");
   }

   public MsgElement getDescription() {
      XNode d = node.child("Description");
      return d == null ? null : new MsgElement(d);
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder {
      private String id;
      private String name;
      private String description;
      private boolean required;

      public Builder id(String id) { this.id = id; return this; }
      public Builder name(String name) { this.name = name; return this; }
      public Builder description(String description) { this.description = description; return this; }
      public Builder required(boolean required) { this.required = required; return this; }

      public StorageGroupSectionElement build() throws OvfException {
         XNode n = newVmwSection("StorageGroupSection", "Storage policy group", required);
         n.setVmw("id", id).setVmw("name", name);
         if (description != null) {
            n.add(XNode.ovf("Description", description));
         }
         return new StorageGroupSectionElement(n);
      }
   }
}
