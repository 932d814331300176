// Stand-in for the OVF library's com.vmware.ovf.handler.vmw.BootOrderSectionElement (written from this project's calls).
package com.vmware.ovf.handler.vmw;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.SectionElement;

public class BootOrderSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public BootOrderSectionElement(XNode node) {
      super(node);
   }

   public String getType() {
      return node.vmw("type");
   }

   public String getInstanceId() {
      return node.vmw("instanceId");
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder {
      private String type;
      private String instanceId;

      public Builder type(String type) {
         this.type = type;
         return this;
      }

      public Builder instanceId(String instanceId) {
         this.instanceId = instanceId;
         return this;
      }

      public BootOrderSectionElement build() throws OvfException {
         XNode n = newVmwSection("BootOrderSection", "Virtual hardware device boot order", false);
         n.setVmw("type", type).setVmw("instanceId", instanceId);
         return new BootOrderSectionElement(n);
      }
   }
}
