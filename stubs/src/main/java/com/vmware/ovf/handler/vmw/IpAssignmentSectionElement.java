// Stand-in for the OVF library's com.vmware.ovf.handler.vmw.IpAssignmentSectionElement (written from this project's calls).
package com.vmware.ovf.handler.vmw;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.SectionElement;

public class IpAssignmentSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public IpAssignmentSectionElement(XNode node) {
      super(node);
   }

   public Collection<String> getProtocols() {
      return list(node.vmw("protocols"));
   }

   public Collection<String> getSchemes() {
      return list(node.vmw("schemes"));
   }

   private static Collection<String> list(String v) {
      return v == null || v.trim().isEmpty() ? Collections.emptyList() : Arrays.asList(v.trim().split("[\\s,]+"));
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder {
      private String protocol;
      private String scheme;

      public Builder protocol(String protocol) {
         this.protocol = protocol;
         return this;
      }

      public Builder scheme(String scheme) {
         this.scheme = scheme;
         return this;
      }

      public IpAssignmentSectionElement build() throws OvfException {
         XNode n = newVmwSection("IpAssignmentSection", "Supported IP assignment schemes", false);
         n.setVmw("protocols", protocol).setVmw("schemes", scheme);
         return new IpAssignmentSectionElement(n);
      }
   }
}
