// Stand-in for the OVF library's com.vmware.ovf.handler.ovf11.DeploymentOptionSectionElement (written from this project's calls).
package com.vmware.ovf.handler.ovf11;

import java.util.ArrayList;
import java.util.List;

import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.Element;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.SectionElement;

public class DeploymentOptionSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public DeploymentOptionSectionElement(XNode node) {
      super(node);
   }

   public List<ConfigurationElement> getConfigurations() {
      List<ConfigurationElement> l = new ArrayList<>();
      for (XNode c : node.kids("Configuration")) {
         l.add(new ConfigurationElement(c));
      }
      return l;
   }

   /** The configuration marked ovf:default="true", else the first one. */
   public String getDefaultConfigurationId() {
      List<ConfigurationElement> l = getConfigurations();
      for (ConfigurationElement c : l) {
         if (XNode.bool(c.getNode().attr("default"), false)) {
            return c.getId();
         }
      }
      return l.isEmpty() ? null : l.get(0).getId();
   }

   public static class ConfigurationElement extends Element {
      private static final long serialVersionUID = 1L;

      public ConfigurationElement(XNode node) {
         super(node);
      }

      public String getId() {
         return node.attr("id");
      }

      public MsgElement getLabel() {
         return msg("Label");
      }

      public MsgElement getDescription() {
         return msg("Description");
      }

      private MsgElement msg(String local) {
         XNode c = node.child(local);
         return new MsgElement(c != null ? c : XNode.ovf(local, ""));
      }
   }
}
