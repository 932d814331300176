// Stand-in for the OVF library's com.vmware.ovf.handler.vmw.StorageSectionElement (written from this project's calls).
package com.vmware.ovf.handler.vmw;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.SectionElement;

public class StorageSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public StorageSectionElement(XNode node) {
      super(node);
   }

   public String getGroup() {
      return node.vmw("group");
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder {
      private String group;
      private boolean required;

      public Builder group(String group) { this.group = group; return this; }
      public Builder required(boolean required) { this.required = required; return this; }

      public StorageSectionElement build() throws OvfException {
         XNode n = newVmwSection("StorageSection", "Storage policy for this virtual system", required);
         n.setVmw("group", group);
         return new StorageSectionElement(n);
      }
   }
}
