// Stand-in for the OVF library's com.vmware.ovf.handler.ovf11.OperatingSystemSectionElement (written from this project's calls).
package com.vmware.ovf.handler.ovf11;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.SectionElement;

public class OperatingSystemSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public OperatingSystemSectionElement(XNode node) {
      super(node);
   }

   /** The CIM operating system id (ovf:id), -1 if absent. */
   public int getOsType() {
      return (int) XNode.num(node.attr("id"), -1);
   }

   public String getVmxOsType() {
      return node.vmw("osType");
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder {
      private int osType;
      private String vmxOsType;
      private String version;
      private String description;

      public Builder osType(int osType) {
         this.osType = osType;
         return this;
      }

      public Builder vmxOsType(String vmxOsType) {
         this.vmxOsType = vmxOsType;
         return this;
      }

      public Builder version(String version) {
         this.version = version;
         return this;
      }

      public Builder description(String description) {
         this.description = description;
         return this;
      }

      public OperatingSystemSectionElement build() throws OvfException {
         XNode n = newSection("OperatingSystemSection", "The kind of installed guest operating system");
         n.set("id", osType).set("version", version).setVmw("osType", vmxOsType);
         if (description != null) {
            n.add(XNode.ovf("Description", description));
         }
         return new OperatingSystemSectionElement(n);
      }
   }
}
