// Stand-in for the OVF library's com.vmware.ovf.handler.ovf11.NetworkSectionElement (written from this project's calls).
package com.vmware.ovf.handler.ovf11;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.Element;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.SectionElement;

public class NetworkSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public NetworkSectionElement(XNode node) {
      super(node);
   }

   public Collection<NetworkElement> getNetworks() {
      List<NetworkElement> l = new ArrayList<>();
      for (XNode n : node.kids("Network")) {
         l.add(new NetworkElement(n));
      }
      return l;
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder {
      private final List<NetworkElement> networks = new ArrayList<>();

      public Builder network(NetworkElement network) {
         networks.add(network);
         return this;
      }

      public NetworkSectionElement build() throws OvfException {
         XNode n = newSection("NetworkSection", "The list of logical networks");
         for (NetworkElement e : networks) {
            n.add(e.getNode());
         }
         return new NetworkSectionElement(n);
      }
   }

   public static class NetworkElement extends Element {
      private static final long serialVersionUID = 1L;

      public NetworkElement(XNode node) {
         super(node);
      }

      public String getName() {
         return node.attr("name");
      }

      public MsgElement getDescription() {
         XNode d = node.child("Description");
         return d == null ? null : new MsgElement(d);
      }

      public static Builder builder() {
         return new Builder();
      }

      public static class Builder {
         private String name;
         private String description;

         public Builder name(String name) {
            this.name = name;
            return this;
         }

         public Builder description(String description) {
            this.description = description;
            return this;
         }

         public NetworkElement build() throws OvfException {
            XNode n = XNode.ovf("Network");
            n.set("name", name);
            if (description != null) {
               n.add(XNode.ovf("Description", description));
            }
            return new NetworkElement(n);
         }
      }
   }
}
